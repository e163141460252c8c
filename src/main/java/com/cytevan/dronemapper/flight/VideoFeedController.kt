/*
 * Decides whether the camera feed should be shown, based on three inputs: the display surface, the
 * aircraft connection and a user switch for a numbers-only view. Each event handler records its
 * flag first and only then updates mode. While numbers-only is on, the handlers return early, so
 * the flags stay current and switching it off can rebuild the mode from them. shouldRetry limits
 * how often a reattach is attempted, timed against lastRetryAt. statusLabel and overlayText turn
 * the state and the flight figures into display text.
 */
package com.cytevan.dronemapper.flight

class VideoFeedController(
    private val reconnectAfterMs: Long = 1_500,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {

    enum class Mode { TelemetryOnly, Connecting, Live, Reconnecting }

    var mode: Mode = Mode.Connecting
        private set

    var surfaceReady = false
        private set
    var productConnected = false
        private set
    private var telemetryOnly = false
    var lastFrameAt = 0L
        private set
    var lastRetryAt = 0L
        private set

    fun getTelemetryOnly(): Boolean = telemetryOnly

    // Switching numbers-only off never gives Reconnecting: the mode becomes Live only when both
    // the aircraft and the surface are ready, and Connecting otherwise.
    fun setTelemetryOnly(enabled: Boolean) {
        telemetryOnly = enabled
        mode = when {
            enabled -> Mode.TelemetryOnly
            productConnected && surfaceReady -> Mode.Live
            else -> Mode.Connecting
        }
    }

    fun toggleTelemetryOnly(): Boolean {
        setTelemetryOnly(!telemetryOnly)
        return telemetryOnly
    }

    fun onSurfaceReady() {
        surfaceReady = true
        if (telemetryOnly) return
        if (productConnected) mode = Mode.Live else mode = Mode.Connecting
    }

    fun onSurfaceDestroyed() {
        surfaceReady = false
        if (telemetryOnly) return
        mode = Mode.Connecting
    }

    fun onProductConnected() {
        productConnected = true
        if (telemetryOnly) return
        if (surfaceReady) mode = Mode.Live else mode = Mode.Connecting
    }

    fun onProductDisconnected() {
        productConnected = false
        if (telemetryOnly) return
        mode = Mode.Reconnecting
        // Starting the timer at disconnect means the first retry waits a full reconnectAfterMs.
        lastRetryAt = nowMs()
    }

    fun onFrame() {
        lastFrameAt = nowMs()
        if (telemetryOnly) return
        // A frame only promotes the mode when both conditions hold, so a frame that arrives while
        // disconnected leaves Reconnecting in place.
        if (productConnected && surfaceReady) mode = Mode.Live
    }

    // Allows at most one reattach attempt per reconnectAfterMs while the view is ready.
    fun shouldRetry(now: Long = nowMs()): Boolean {
        if (telemetryOnly || !surfaceReady) return false
        // A retry is offered only while Reconnecting or while the aircraft is absent.
        if (mode != Mode.Reconnecting && productConnected) return false
        // With the default 1500 ms and a disconnect at 10000, shouldRetry(11000) returns false
        // because 1000 < 1500; shouldRetry(11500) returns true and sets lastRetryAt to 11500.
        if (now - lastRetryAt < reconnectAfterMs) return false
        lastRetryAt = now
        // Leaving Reconnecting here makes later calls fail the check above until the aircraft
        // disconnects again.
        if (productConnected) mode = Mode.Connecting
        return true
    }

    fun statusLabel(): String =
        when {
            // The numbers-only check comes first, so it wins over any mode.
            telemetryOnly -> "Numbers only — camera feed is hidden"
            mode == Mode.Live -> "Live camera"
            mode == Mode.Reconnecting -> "Camera signal dropped. Reconnecting…"
            !productConnected -> "Waiting for the aircraft"
            !surfaceReady -> "Preparing camera view"
            else -> "Connecting camera…"
        }

    fun overlayText(
        batteryPercent: Int?,
        altitudeLabel: String,
        linesDone: Int,
        linesTotal: Int,
        photosDone: Int,
        photosTotal: Int,
    ): String {
        val battery = batteryPercent?.let { "Bat $it%" } ?: "Bat —"
        return buildString {
            append(battery)
            append("  ·  ")
            append(altitudeLabel)
            append("\n")
            // A total of zero or less shows a dash instead of 0/0.
            append(if (linesTotal > 0) "Lines $linesDone/$linesTotal" else "Lines —")
            append("  ·  ")
            append(if (photosTotal > 0) "Photos $photosDone/$photosTotal" else "Photos —")
        }
    }

    fun shouldAttachFeed(): Boolean = !telemetryOnly && surfaceReady && productConnected

    fun reset() {
        surfaceReady = false
        productConnected = false
        telemetryOnly = false
        lastFrameAt = 0L
        lastRetryAt = 0L
        mode = Mode.Connecting
    }
}
