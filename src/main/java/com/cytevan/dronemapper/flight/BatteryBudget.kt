package com.cytevan.dronemapper.flight

/**
 * Battery-aware mission planning. Each orbit segment is billed against the
 * realistic flight time the pack still has above the 30% auto-RTH floor.
 */
object BatteryBudget {

    const val CAPACITY_MAH = 3500
    const val RATED_HOVER_MIN = 34.0
    const val REALISTIC_EMPTY_MIN = 28.0
    const val AUTO_RTH_PERCENT = 30
    const val RESERVE_PERCENT = 30
    /** Refuse starts below this. */
    const val MIN_START_PERCENT = 40

    /** Usable flight minutes from a full pack down to the RTH floor = 70% of 28. */
    fun usableMissionMin(): Double =
        (100 - AUTO_RTH_PERCENT) / 100.0 * REALISTIC_EMPTY_MIN

    data class StartCheck(val ok: Boolean, val detail: String)

    fun canStart(percent: Int): Boolean = percent >= MIN_START_PERCENT

    /**
     * An unknown reading (-1) is outside 0..threshold, so it never triggers RTH.
     */
    fun shouldAutoRth(percent: Int, threshold: Int = AUTO_RTH_PERCENT): Boolean =
        percent in 0..threshold

    /** Minutes of pack life from [percent] before reaching the RTH floor (usable budget). */
    fun usableMinutesAtPercent(percent: Int): Double {
        if (percent < 0) return 0.0
        // Example: 55% gives 25/100 × 28 = 7.0 min. At or below 30% the result is clamped to 0.
        val drop = (percent - AUTO_RTH_PERCENT).toDouble()
        return (drop / 100.0 * REALISTIC_EMPTY_MIN).coerceAtLeast(0.0)
    }

    fun segmentFits(percent: Int, segmentMin: Double): Boolean =
        usableMinutesAtPercent(percent) + 1e-9 >= segmentMin

    fun evaluateStart(percent: Int, segmentMin: Double): StartCheck {
        if (percent < 0) return StartCheck(false, "Unknown battery percent")
        val usable = usableMinutesAtPercent(percent)
        val msg = buildString {
            append("$percent%")
            append("  ·  this segment ~")
            append("%.1f".format(segmentMin))
            append(" min")
            append("  ·  usable after ${RESERVE_PERCENT}% reserve ~")
            append("%.1f".format(usable))
            append(" min")
        }
        return when {
            // At the 40% minimum, the message reports 10/100 × 28 = 2.8 min.
            !canStart(percent) -> StartCheck(
                false,
                "$msg. Need at least $MIN_START_PERCENT% to start (only ${"%.1f".format(usableMinutesAtPercent(MIN_START_PERCENT))} min left before the $AUTO_RTH_PERCENT% auto-RTH floor)."
            )
            !segmentFits(percent, segmentMin) -> StartCheck(
                false,
                "$msg. This segment does not fit on the remaining pack. Charge or use a fresh battery."
            )
            else -> StartCheck(true, msg)
        }
    }
}
