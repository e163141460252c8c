package com.cytevan.dronemapper

/**
 * Unit conversions and display formatting. Values are kept in SI units
 * (meters, meters/second, cm/px for GSD) and converted to feet, miles per
 * hour and inches per pixel for display.
 */
object Units {
    // International foot, exact by definition.
    const val M_PER_FT = 0.3048
    /**
     * Reciprocal of M_PER_FT: 1 / 0.3048.
     */
    const val FT_PER_M = 3.280839895013123

    // FAA 400 ft limit, expressed in the SI unit used internally.
    const val FAA_MAX_ALTITUDE_FT = 400.0
    /**
     * 400 ft × 0.3048 m/ft = 121.92 m exactly.
     */
    const val FAA_MAX_ALTITUDE_M = 121.92

    /** GSD is stored internally in cm/px; pilots read inches per pixel. */
    const val IN_PER_CM = 0.3937007874015748

    /**
     * 3600 seconds per hour divided by 1609.344 meters per mile.
     */
    const val MPH_PER_MPS = 2.2369362920544025

    /**
     * Example: 38 m × 3.2808 ≈ 124.67 ft, which formatAltitudeFt rounds to "125 ft".
     */
    fun mToFt(meters: Double): Double = meters * FT_PER_M
    fun cmToIn(cm: Double): Double = cm * IN_PER_CM
    fun mpsToMph(mps: Double): Double = mps * MPH_PER_MPS

    /** Altitude as "125 ft", rounded to the nearest 5 feet. */
    fun formatAltitudeFt(meters: Double): String = "${Math.round(mToFt(meters) / 5.0) * 5} ft"

    /** Altitude with explicit precision (e.g. "37.5 ft"). */
    fun formatAltitudeFt(meters: Double, digits: Int): String =
        "${"%.${digits}f".format(mToFt(meters))} ft"

    /** Speed as "4.5 mph", one decimal place. */
    fun formatSpeedMph(mps: Double): String = "${"%.1f".format(mpsToMph(mps))} mph"

    /** Horizontal distances, to the nearest foot. */
    fun formatDistanceFt(meters: Double): String = "${Math.round(mToFt(meters))} ft"

    /** GSD as "1.23 in/px". */
    fun formatGsd(gsdCmPerPx: Double): String = "${"%.2f".format(cmToIn(gsdCmPerPx))} in/px"
}
