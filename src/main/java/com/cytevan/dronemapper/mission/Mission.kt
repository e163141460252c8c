/*
 * Mission holds one drone mapping mission as immutable data: the survey polygon, flight settings,
 * computed statistics, waypoints, photo targets, trigger and return-to-home settings, optional
 * battery data, and per-battery segments, alongside the raw JSON text. The two functions only read
 * this data. remainingSegmentSeconds looks up flight time by line index through segments, and
 * summary formats settings and computed values through Units for display.
 */
package com.cytevan.dronemapper.mission

import com.cytevan.dronemapper.Units

/**
 * All values in SI units (meters, seconds, m/s). UI converts for display.
 */
data class Mission(
    val format: String,
    val version: Int,
    val aircraft: String,
    val name: String,
    val polygon: List<GeoPoint>,
    val settings: Settings,
    val computed: Computed,
    val waypoints: List<Waypoint>,
    val photos: List<PhotoTarget>,
    val photoTriggers: PhotoTriggers,
    val rth: RthSettings,
    val battery: BatteryInfo?,
    val segments: List<Segment>,
    val rawJson: String,
) {
    data class GeoPoint(val lat: Double, val lon: Double)

    data class Settings(
        val altitudeM: Double,
        val frontOverlap: Double,
        val sideOverlap: Double,
        val speedMps: Double,
        val gridAngleDeg: Double,
        val crosshatch: Boolean,
        val headingMode: String,
        val fixedHeadingDeg: Double,
        val gimbalPitchDeg: Double,
        val photoMode: String,
    )

    data class Computed(
        val gsdCmPerPx: Double,
        val lineSpacingM: Double,
        val triggerDistanceM: Double,
        val photoCount: Int,
        val lineCount: Int,
        val pathLengthM: Double,
        val estimatedFlightTimeSec: Double,
    )

    data class Waypoint(
        val index: Int,
        val lat: Double,
        val lon: Double,
        val altM: Double,
        val headingDeg: Double,
        val lineIndex: Int,
        val type: String,
    )

    data class PhotoTarget(
        val index: Int,
        val lat: Double,
        val lon: Double,
        val altM: Double,
        val headingDeg: Double,
        val lineIndex: Int,
    )

    data class PhotoTriggers(
        val mode: String,
        val distanceM: Double,
        val minIntervalSec: Double,
    )

    data class RthSettings(
        val altitudeM: Double,
        val onAbort: Boolean,
        val onSignalLoss: Boolean,
        val lowBatteryPercent: Int,
    )

    /**
     * lineStart and lineEnd form an inclusive range of line indices; remainingSegmentSeconds
     * matches lines against exactly this range.
     */
    data class Segment(
        val batteryIndex: Int,
        val lineStart: Int,
        val lineEnd: Int, // inclusive
        val lineCount: Int,
        val estimatedFlightTimeSec: Double,
        val overBudget: Boolean,
    )

    data class BatteryInfo(
        val capacityMah: Int,
        val ratedHoverMin: Double,
        val realisticEmptyMin: Double,
        val reservePercent: Int,
        val autoRthPercent: Int,
        val minStartPercent: Int,
        val usableMissionMin: Double,
        val count: Int,
    )

    /**
     * Returns the estimated flight time of the battery segment that covers
     * the given line index, or of the first segment starting at or after it.
     * Falls back to the whole mission's estimate when no segment matches.
     */
    fun remainingSegmentSeconds(startLine: Int): Double {
        // With no battery segments, the whole mission's estimate is the only time available.
        if (segments.isEmpty()) return computed.estimatedFlightTimeSec
        val targetLine = startLine.coerceAtLeast(0)
        // Find the segment that contains this line
        val seg = segments.firstOrNull { targetLine in it.lineStart..it.lineEnd }
            ?: segments.firstOrNull { it.lineStart >= targetLine }
            ?: return computed.estimatedFlightTimeSec
        return seg.estimatedFlightTimeSec
    }

    /** Highest line index among the waypoints, or -1 when there are none */
    val maxLineIndex: Int get() = waypoints.maxOfOrNull { it.lineIndex } ?: -1

    /** Human-readable multi-line summary of the mission */
    fun summary(): String {
        val totalMin = computed.estimatedFlightTimeSec / 60.0
        return buildString {
            append(name)
            append("\n")
            append(Units.formatAltitudeFt(settings.altitudeM))
            append(" AGL  ·  ")
            append(Units.formatSpeedMph(settings.speedMps))
            append("\n")
            append("${computed.lineCount} lines  ·  ${computed.photoCount} photos  ·  ${Units.formatGsd(computed.gsdCmPerPx)}")
            append("\n")
            // The fractional part of the minutes is converted to seconds. For example, 750 s gives
            // 12.5 min, which prints as "Est. 12 min 30s".
            append("Est. ${totalMin.toInt()} min ${((totalMin % 1) * 60).toInt()}s  ·  photos every ${Units.formatDistanceFt(photoTriggers.distanceM)}")
        }
    }
}
