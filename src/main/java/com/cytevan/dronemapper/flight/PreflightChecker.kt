package com.cytevan.dronemapper.flight

import com.cytevan.dronemapper.Units
import com.cytevan.dronemapper.dji.DjiKit
import com.cytevan.dronemapper.mission.Mission

import dji.common.flightcontroller.ConnectionFailSafeBehavior

/**
 * Runs the readiness checks shown to the pilot before a mission and applies the aircraft's
 * return-to-home settings.
 */
object PreflightChecker {

    /** FAA Part 107 ceiling: 400 ft AGL. */
    const val FAA_MAX_ALT_M = 121.92

    /** Minimum satellites for the GPS check to pass. */
    const val MIN_SATELLITES = 10

    /**
     * @param startLine when resuming a mission, the first segment not yet flown (so the battery check
     *   budgets only the remaining lines). 0 for a fresh start.
     */
    fun run(mission: Mission, startLine: Int = 0): PreflightReport {
        val items = mutableListOf<CheckItem>()
        val aircraft = DjiKit.aircraft()
        val fc = DjiKit.flightController()
        val state = fc?.state

        items += if (DjiKit.state.registration == DjiKit.Registration.Success) {
            CheckItem("DJI SDK", true, "Registered")
        } else {
            CheckItem("DJI SDK", false, DjiKit.state.message)
        }

        items += if (aircraft != null && aircraft.isConnected) {
            CheckItem("Aircraft", true, aircraft.model?.displayName ?: "Connected")
        } else {
            CheckItem("Aircraft", false, "Not connected. Plug the phone into the RC and keep DJI Fly closed.")
        }

        // Missing telemetry counts as 0 satellites, so the GPS check fails rather than passing.
        val sats = state?.satelliteCount ?: 0
        items += CheckItem(
            "GPS", sats >= MIN_SATELLITES,
            if (state == null) "No telemetry yet" else "$sats satellites (need $MIN_SATELLITES+)"
        )

        val home = state?.isHomeLocationSet == true
        items += CheckItem("Home point", home, if (home) "Set" else "Not set — take off from an open spot with GPS first")

        // FAA altitude cap, checked against the planned altitude.
        val planAlt = mission.settings.altitudeM
        // The range is inclusive, so 5 m and exactly 121.92 m both pass.
        val altOk = planAlt in 5.0..FAA_MAX_ALT_M
        items += CheckItem("Altitude", altOk, "${Units.formatAltitudeFt(planAlt)} AGL (limit 400 ft)")

        // Battery budget for the grid time still to fly.
        val pct = DjiKit.batteryPercent
        // Budget only the remaining lines on a resume; fresh starts budget the whole plan.
        val gridMinutes = mission.remainingSegmentSeconds(startLine) / 60.0
        val bb = BatteryBudget.evaluateStart(pct, gridMinutes)
        items += CheckItem("Battery", bb.ok, bb.detail)

        // This passes on connection alone; availability only changes the detail text.
        items += CheckItem(
            "Virtual stick",
            aircraft?.isConnected == true,
            if (fc == null) "No flight controller"
            else if (fc.isVirtualStickControlModeAvailable) "Available"
            else "Will be enabled after takeoff (not available while the aircraft is on the ground on some firmware)"
        )

        // Apply the SDK RTH settings.
        fc?.let { f ->
            f.setSmartReturnToHomeEnabled(true, null)
            // When not opted in, the aircraft keeps whatever fail-safe behaviour it already has.
            if (mission.rth.onSignalLoss) {
                f.setConnectionFailSafeBehavior(ConnectionFailSafeBehavior.GO_HOME, null)
            }
            val h = mission.rth.altitudeM.toInt()
            // toInt truncates (121.9 becomes 121), and ceil lifts the limit to 122. Heights
            // outside 20..122 leave the go-home height unchanged.
            if (h in 20..kotlin.math.ceil(FAA_MAX_ALT_M).toInt()) {
                f.setGoHomeHeightInMeters(h, null)
            }
        }

        // The settings above are sent with null callbacks even when checks fail, and their
        // outcomes never appear in the report.
        return PreflightReport(items)
    }
}
