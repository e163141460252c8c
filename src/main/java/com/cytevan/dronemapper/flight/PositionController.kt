package com.cytevan.dronemapper.flight

import kotlin.math.cos
import kotlin.math.sin

/**
 * Proportional position and altitude controller.
 *
 * Given the current fix and the next waypoint, emits a virtual-stick Command that translates toward the
 * waypoint at up to the cruise speed, holds the target heading and climbs or descends to the target altitude.
 */
class PositionController(
    private val arrivalRadiusM: Double = 2.0,
    private val altTolM: Double = 1.2,
    private val kpHoriz: Double = 0.55,     // m/s per meter to target, as a proportional approach
    private val kpVert: Double = 0.6,
    private val maxClimb: Double = 3.0,
    private val maxDescent: Double = 2.0
) {
    data class Pose(val lat: Double, val lon: Double, val altM: Double, val yawDeg: Double)
    data class Target(
        val lat: Double,
        val lon: Double,
        val altM: Double,
        val headingDeg: Double,
        val cruiseMps: Double
    )

    data class Output(val command: VirtualStickController.Command, val arrived: Boolean, val distanceM: Double, val altErrorM: Double)

    fun step(pose: Pose, target: Target): Output {
        val dist = Geo.haversineM(pose.lat, pose.lon, target.lat, target.lon)
        val bearing = Geo.bearingDeg(pose.lat, pose.lon, target.lat, target.lon)
        val altErr = target.altM - pose.altM

        /**
         * Arrival needs both the horizontal radius and the altitude tolerance. Meeting only one
         * keeps the controller driving.
         */
        if (dist <= arrivalRadiusM && kotlin.math.abs(altErr) <= altTolM) {
            // On arrival, translation and climb are zeroed but the target heading is still
            // commanded.
            return Output(VirtualStickController.Command(0f, 0f, target.headingDeg.toFloat(), 0f), true, dist, altErr)
        }

        // Proportional approach, capped at cruise speed.
        val speed = minOf(target.cruiseMps, kpHoriz * dist)
        // Split the speed into body-frame axes using the bearing relative to the current yaw.
        val yawRel = Math.toRadians(Geo.wrap180(bearing - pose.yawDeg))
        /**
         * At 0.55 per meter, 4 m out gives 2.2 m/s; farther out the cruise cap holds. A target 90°
         * right of the current yaw gives forward 0 and lateral equal to the full speed.
         */
        val forward = (speed * cos(yawRel)).toFloat()        // along heading
        val lateral = (speed * sin(yawRel)).toFloat()        // +right

        /**
         * Climb is capped at maxClimb and descent at maxDescent. With the defaults, 10 m low gives
         * min(3, 6) = 3 m/s and 5 m high gives -min(2, 3) = -2 m/s.
         */
        val climb = when {
            altErr > 0.0 -> minOf(maxClimb, kpVert * altErr).toFloat()
            altErr < 0.0 -> (-minOf(maxDescent, -altErr * kpVert)).toFloat()
            else -> 0f
        }

        return Output(
            VirtualStickController.Command(forward, lateral, target.headingDeg.toFloat(), climb),
            arrived = false,
            distanceM = dist,
            altErrorM = altErr
        )
    }
}
