package com.cytevan.dronemapper.flight

import com.cytevan.dronemapper.dji.DjiKit

import dji.common.camera.SettingsDefinitions
import dji.common.gimbal.Rotation
import dji.common.gimbal.RotationMode

/**
 * Moving-platform photo triggering: a photo fires whenever the aircraft has
 * moved at least [triggerDistanceM] (and at least [minIntervalSec] has
 * elapsed) since the last shot. A forced shot skips the distance gate but
 * still respects the interval.
 */
class PhotoTrigger(
    private val triggerDistanceM: Double,
    private val minIntervalSec: Double
) {
    @Volatile
    var shotsTaken = 0
        private set

    @Volatile
    var lastError: String? = null
        private set

    @Volatile
    private var lastShotAt = 0L
    @Volatile
    private var lastLat = Double.NaN
    @Volatile
    private var lastLon = Double.NaN

    /** Configure shoot mode + gimbal once before flight. */
    fun prepareCamera(onDone: (String?) -> Unit) {
        val camera = DjiKit.camera()
        if (camera == null) {
            onDone("No camera")
            return
        }
        camera.setShootPhotoMode(SettingsDefinitions.ShootPhotoMode.SINGLE) { e1 ->
            if (e1 != null) {
                onDone(e1.description)
                return@setShootPhotoMode
            }
            pointGimbalDown(onDone)
        }
    }

    fun pointGimbalDown(onDone: (String?) -> Unit) {
        val gimbal = DjiKit.gimbal()
        if (gimbal == null) {
            // No gimbal object — proceed silently.
            onDone(null)
            return
        }
        // Absolute mode at -90° pitch points the camera straight down, turning over 1.0 s.
        gimbal.rotate(
            Rotation.Builder()
                .mode(RotationMode.ABSOLUTE_ANGLE)
                .pitch(-90f)
                .time(1.0)
                .build()
        ) { e -> onDone(e?.description) }
    }

    /**
     * Fires a photo if the gates are met.
     * Returns true when a shot was actually commanded.
     */
    fun maybeShoot(lat: Double, lon: Double, force: Boolean = false): Boolean {
        val now = System.currentTimeMillis()
        // For example, minIntervalSec 2.0 needs 2000 ms since the last shot. With lastShotAt at 0,
        // the first shot always passes.
        val intervalOk = now - lastShotAt >= (minIntervalSec * 1000).toLong()
        // A NaN last position means no shot has been taken yet, so the distance gate passes.
        val distanceOk = lastLat.isNaN() ||
            Geo.haversineM(lastLat, lastLon, lat, lon) >= triggerDistanceM
        // The interval is checked before force, so even forced shots are refused when they come
        // too soon.
        if (!intervalOk) return false
        if (!force && !distanceOk) return false

        // Without a camera, this returns false and leaves both gates untouched.
        val camera = DjiKit.camera() ?: return false
        // The gates update when a shot is commanded, not when it succeeds, so a failed shot still
        // restarts both gates. shotsTaken counts only successful callbacks.
        lastShotAt = now
        lastLat = lat
        lastLon = lon
        camera.startShootPhoto { e ->
            if (e != null) {
                lastError = e.description
            } else {
                shotsTaken++
                lastError = null
            }
        }
        return true
    }

    fun reset(lat: Double, lon: Double) {
        lastLat = lat
        lastLon = lon
        // Setting lastShotAt to 0 lets the next shot pass the interval gate at once.
        lastShotAt = 0
    }
}
