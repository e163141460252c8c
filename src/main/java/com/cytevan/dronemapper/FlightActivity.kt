/*
 * Runs one mapping flight for the mission cached by MissionCache: it parses the mission, shows
 * preflight checks, and after the pilot confirms starts FlightForegroundService and a new
 * MissionExecutor. The executor reports back through the Listener callbacks, which update the
 * views inside runOnUiThread and push progress to MissionSyncStore on background threads. A
 * main-looper tick refreshes telemetry once per second and retries the video feed. Live video goes
 * from the DJI primary feed through a DJICodecManager onto the TextureView, with
 * VideoFeedController deciding when it may attach. A cloud flight session starts after each start
 * and stops when the flight finishes or the screen is destroyed, and snapshots upload only while
 * that session exists.
 */
package com.cytevan.dronemapper

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.cytevan.dronemapper.dji.DjiKit
import com.cytevan.dronemapper.flight.FlightForegroundService
import com.cytevan.dronemapper.flight.MissionExecutor
import com.cytevan.dronemapper.flight.MissionProgressStore
import com.cytevan.dronemapper.flight.PreflightChecker
import com.cytevan.dronemapper.flight.VideoFeedController
import com.cytevan.dronemapper.mission.Mission
import com.cytevan.dronemapper.mission.MissionParser
import com.cytevan.dronemapper.sync.MissionSyncApi
import com.cytevan.dronemapper.sync.MissionSyncStore

import dji.sdk.camera.VideoFeeder
import dji.sdk.codec.DJICodecManager

import java.io.ByteArrayOutputStream

/**
 * Registered with DjiKit in onCreate and removed in onDestroy, so onState only arrives while the
 * screen exists; the executor receives this activity as its listener in begin.
 */
class FlightActivity : AppCompatActivity(), MissionExecutor.Listener, DjiKit.Listener {

    private lateinit var mission: Mission
    private lateinit var store: MissionProgressStore
    private lateinit var syncStore: MissionSyncStore
    /**
     * Stays null until begin, which creates a fresh executor for every start or resume.
     */
    private var executor: MissionExecutor? = null
    /**
     * Both codec and videoListener are built lazily in attachVideoFeed and nulled in
     * detachVideoFeed, so a non-null value also means "already attached" and stops repeat attaches
     * from stacking decoders or listeners.
     */
    private var codec: DJICodecManager? = null
    private var videoListener: VideoFeeder.VideoDataListener? = null

    private lateinit var checks: TextView
    private lateinit var telemetry: TextView
    private lateinit var progress: TextView
    private lateinit var videoStatus: TextView
    private lateinit var videoOverlay: TextView
    private lateinit var videoView: TextureView
    private lateinit var videoScrim: View
    private lateinit var btnStart: Button
    private lateinit var btnResume: Button
    private lateinit var btnPause: Button
    private lateinit var btnAbort: Button
    private lateinit var btnRefresh: Button
    private lateinit var btnVideoToggle: Button
    private lateinit var btnSnapshot: Button

    /** Remote flight id while a cloud session is active (null = offline). */
    private var flightSessionId: String? = null

    private val video = VideoFeedController()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Latest counts from onProgress, reused by the pause button, the video overlay and the aborted
     * report in onFinished.
     */
    private var lastLine = 0
    private var lastPhotos = 0

    /**
     * Reposts itself every 1000 ms on the main looper until onDestroy removes it, so telemetry and
     * the video retry run once per second while the screen is alive.
     */
    private val telemetryTick = object : Runnable {
        override fun run() {
            updateTelemetry()
            if (video.shouldRetry()) attachVideoFeed()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flight)

        // Without a cached mission the screen closes before any view, listener or tick is set up.
        val json = MissionCache.load(this) ?: run { finish(); return }
        mission = MissionParser.parse(json)
        store = MissionProgressStore(this)
        syncStore = MissionSyncStore(this)

        checks = findViewById(R.id.checks)
        telemetry = findViewById(R.id.telemetry)
        progress = findViewById(R.id.progress)
        videoStatus = findViewById(R.id.videoStatus)
        videoOverlay = findViewById(R.id.videoOverlay)
        videoView = findViewById(R.id.videoView)
        videoScrim = findViewById(R.id.videoScrim)
        btnStart = findViewById(R.id.btnStart)
        btnResume = findViewById(R.id.btnResume)
        btnPause = findViewById(R.id.btnPause)
        btnAbort = findViewById(R.id.btnAbort)
        btnRefresh = findViewById(R.id.btnRefresh)
        btnVideoToggle = findViewById(R.id.btnVideoToggle)
        btnSnapshot = findViewById(R.id.btnSnapshot)

        findViewById<TextView>(R.id.title).text = mission.name
        btnVideoToggle.setOnClickListener {
            // The toggled mode is stored first, then the views follow it, and the feed is attached
            // or torn down to match.
            video.setTelemetryOnly(video.toggleTelemetryOnly())
            applyVideoMode()
            if (video.shouldAttachFeed()) attachVideoFeed() else detachVideoFeed()
        }
        btnSnapshot.setOnClickListener { captureSnapshot() }
        setupVideoSurface()
        btnRefresh.setOnClickListener { runChecks() }
        btnStart.setOnClickListener { confirmStart(resume = false) }
        btnResume.setOnClickListener { confirmStart(resume = true) }
        btnPause.setOnClickListener {
            val ex = executor ?: return@setOnClickListener
            // Pause toggles on the executor's current phase; the label and the reported status are
            // read again after the call so they show the new phase.
            if (ex.phase == MissionExecutor.Phase.Paused) ex.resume() else ex.pause()
            btnPause.text = if (ex.phase == MissionExecutor.Phase.Paused) "Resume hover" else "Pause"
            pushProgress(if (ex.phase == MissionExecutor.Phase.Paused) "paused" else "in_progress", lastLine, lastPhotos)
        }
        btnAbort.setOnClickListener {
            // The positive button only asks the executor to abort; with no executor yet it does
            // nothing.
            AlertDialog.Builder(this).setTitle("Abort and return home?")
                .setMessage("The aircraft will stop the grid and use its built-in Return to Home.")
                .setPositiveButton("Return to Home") { _, _ -> executor?.abort("Pilot abort") }
                .setNegativeButton("Keep flying", null).show()
        }

        DjiKit.addListener(this)
        // Checks run here, again on every DjiKit state change, and on Refresh.
        runChecks()
        handler.post(telemetryTick)
    }

    override fun onDestroy() {
        // The tick and listener go first so nothing touches the views during teardown. The service
        // is stopped only when no executor is active, so a flight in progress keeps its foreground
        // service after this screen closes.
        handler.removeCallbacks(telemetryTick)
        DjiKit.removeListener(this)
        detachVideoFeed()
        stopFlightSession()
        if (executor?.isActive() != true) stopService(Intent(this, FlightForegroundService::class.java))
        super.onDestroy()
    }

    override fun onState(state: DjiKit.State) {
        runOnUiThread {
            // Connection changes feed the video controller, then the views, the feed attach and
            // the preflight checks are all brought up to date.
            if (state.connected) video.onProductConnected() else video.onProductDisconnected()
            applyVideoMode()
            if (video.shouldAttachFeed()) attachVideoFeed()
            runChecks()
        }
    }

    private fun runChecks() {
        // The second argument is the line index the run would start from, 0 for a fresh start.
        val report = PreflightChecker.run(mission, 0)
        checks.text = report.text()
        btnStart.isEnabled = report.allRequiredOk

        val saved = store.load(mission.name)
        if (saved != null && saved.lastCompletedLine >= 0 && saved.lastCompletedLine < mission.maxLineIndex) {
            val resumeCheck = PreflightChecker.run(mission, saved.lastCompletedLine + 1)
            btnResume.visibility = View.VISIBLE
            btnResume.isEnabled = resumeCheck.allRequiredOk
            btnResume.text = "Resume at line ${saved.lastCompletedLine + 2}"
        } else {
            btnResume.visibility = View.GONE
        }
    }

    private fun confirmStart(resume: Boolean) {
        val saved = store.load(mission.name)
        val msg = StringBuilder().apply {
            append("First test this in an open field at low altitude with a small polygon.\n\n")
            append("Altitude ").append(Units.formatAltitudeFt(mission.settings.altitudeM))
                .append(", speed ").append(Units.formatSpeedMph(mission.settings.speedMps)).append(", ")
            append(mission.computed.lineCount).append(" lines, ~")
                .append(mission.computed.photoCount).append(" photos.\n\n")
            append("Keep this app open and the phone on the remote. You are the pilot in command \u2014 be ready to take over.")
            if (resume && saved != null) {
                append("\n\nResume will start at the next line after line ")
                    .append(saved.lastCompletedLine + 1).append(".")
            }
        }.toString()

        AlertDialog.Builder(this)
            .setTitle(if (resume) "Resume mapping?" else "Start mapping?")
            .setMessage(msg)
            .setPositiveButton(if (resume) "Resume" else "Start") { _, _ -> begin(resume) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun begin(resume: Boolean) {
        startService(Intent(this, FlightForegroundService::class.java))
        val ex = MissionExecutor(mission, store, this)
        executor = ex

        // Progress is reloaded at the moment of starting; if nothing is saved, null is passed, the
        // same as a fresh start.
        val startLine = if (resume) store.load(mission.name)?.let { it.lastCompletedLine + 1 } else null
        ex.start(startLine)

        // These stay locked until onFinished or onError enables Refresh again.
        btnStart.isEnabled = false
        btnResume.isEnabled = false
        btnPause.isEnabled = true
        btnAbort.isEnabled = true
        btnRefresh.isEnabled = false
        btnSnapshot.isEnabled = true
        // Runs after ex.start, so the executor flies even if the cloud call fails or is slow.
        startFlightSession()
    }

    // region Telemetry + video readouts

    private fun updateTelemetry() {
        val fc = DjiKit.flightController()
        val state = fc?.state
        // A negative battery value is treated as unknown and shown as a dash.
        val battery = DjiKit.batteryPercent.takeIf { it >= 0 }

        telemetry.text = if (state == null) {
            "Telemetry: no aircraft"
        } else {
            val loc = state.aircraftLocation
            buildString {
                append("GPS ${state.satelliteCount} sats")
                append("  \u00b7  bat ${battery ?: "\u2014"}%")
                // With no location fix the altitude shows as 0.
                append("\nAlt ${Units.formatAltitudeFt((loc?.altitude ?: 0f).toDouble(), 1)}")
                append("  yaw ${"%.0f".format(state.attitude.yaw)}\u00b0")
                append("  flying ${if (state.isFlying) "yes" else "no"}")
                if (loc != null) append("\n${"%.6f".format(loc.latitude)}, ${"%.6f".format(loc.longitude)}")
            }
        }

        // Built separately from the telemetry text so the overlay shows a dash, not 0, when no
        // aircraft state exists.
        val alt = state?.let { "Alt ${Units.formatAltitudeFt((it.aircraftLocation?.altitude ?: 0f).toDouble(), 1)}" } ?: "Alt \u2014"
        videoOverlay.text = video.overlayText(
            batteryPercent = battery,
            altitudeLabel = alt,
            linesDone = lastLine,
            linesTotal = mission.computed.lineCount,
            photosDone = lastPhotos,
            photosTotal = mission.computed.photoCount,
        )
        videoStatus.text = video.statusLabel()
    }

    override fun onStatus(text: String) {
        runOnUiThread { progress.text = text }
    }

    override fun onProgress(line: Int, totalLines: Int, photos: Int, detail: String) {
        // Stored before the UI post so the tick, the pause button and the final report see the
        // newest counts; each progress event also pushes an in_progress report.
        lastLine = line
        lastPhotos = photos
        runOnUiThread {
            progress.text = "Photos $photos / ${mission.computed.photoCount}\n$detail"
        }
        pushProgress("in_progress", line, photos)
    }

    override fun onFinished(reason: String, returnedHome: Boolean) {
        runOnUiThread {
            progress.text = reason + if (returnedHome) "\nReturn to Home started." else ""
            btnPause.isEnabled = false
            btnAbort.isEnabled = false
            btnRefresh.isEnabled = true
            btnSnapshot.isEnabled = false
            stopService(Intent(this, FlightForegroundService::class.java))
        }
        // Only the grid's own finish counts as completed, with the full line and photo counts. Every
        // abort (pilot, battery threshold, Smart RTH) is aborted, with the counts reached so far.
        if (reason == "Mission complete") {
            pushProgress("completed", mission.computed.lineCount, mission.computed.photoCount)
        } else {
            pushProgress("aborted", lastLine, lastPhotos)
        }
        // Called after the final report is queued, so the session ends even on an abort.
        stopFlightSession()
    }

    override fun onError(message: String) {
        runOnUiThread {
            progress.text = message
            btnPause.isEnabled = false
            // Abort stays available only while the executor still reports itself active after the
            // error.
            btnAbort.isEnabled = executor?.isActive() == true
            btnRefresh.isEnabled = true
        }
    }

    // endregion

    // region Mission sync

    private fun pushProgress(status: String, line: Int, photos: Int) {
        // The id comes from the current sync selection or a lookup by mission name; without
        // either, nothing is reported. Aircraft state and location are read on the calling thread
        // before the worker starts.
        val missionId = syncStore.currentMissionId()
            ?: syncStore.findIdByName(mission.name) ?: return
        val state = DjiKit.flightController()?.state
        val loc = state?.aircraftLocation
        // Each report runs on its own thread and any failure is dropped, so flying never waits on
        // the network; no order is imposed between reports.
        Thread {
            try {
                syncStore.reportProgress(
                    missionId = missionId,
                    status = status,
                    linesDone = line.coerceAtLeast(0),
                    linesTotal = mission.computed.lineCount,
                    photosDone = photos.coerceAtLeast(0),
                    photosTotal = mission.computed.photoCount,
                    lastLat = loc?.latitude,
                    lastLon = loc?.longitude,
                )
            } catch (_: Exception) {
            }
        }.start()
    }

    // endregion

    // region Live video

    private fun setupVideoSurface() {
        // Available marks the surface ready and attaches; a size change calls attach, which
        // returns early once codec and listener exist; destroyed detaches first, then marks the
        // surface gone. Returning true lets the TextureView release its SurfaceTexture.
        videoView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                video.onSurfaceReady()
                attachVideoFeed()
                applyVideoMode()
            }
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = attachVideoFeed()
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                detachVideoFeed()
                video.onSurfaceDestroyed()
                return true
            }
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                video.onFrame()
            }
        }

        // The surface may already exist before the listener was set, in which case the available
        // callback will not fire, so it is handled here too.
        if (videoView.isAvailable) {
            video.onSurfaceReady()
            attachVideoFeed()
        }
        if (DjiKit.isConnected()) video.onProductConnected()
        applyVideoMode()
    }

    private fun applyVideoMode() {
        val telemetryOnly = video.getTelemetryOnly()
        videoView.visibility = if (telemetryOnly) View.GONE else View.VISIBLE
        videoScrim.visibility = if (telemetryOnly) View.VISIBLE else View.GONE
        btnVideoToggle.text = if (telemetryOnly) "Show live camera" else "Numbers only (hide camera)"
        videoStatus.text = video.statusLabel()
    }

    private fun attachVideoFeed() {
        // The controller decides whether video may attach; a missing surface also ends the
        // attempt, and the tick will retry.
        if (!video.shouldAttachFeed()) return
        try {
            val surface = videoView.surfaceTexture ?: return
            if (codec == null) {
                codec = DJICodecManager(
                    this, surface,
                    videoView.width.coerceAtLeast(1),
                    videoView.height.coerceAtLeast(1)
                )
            }
            if (videoListener == null) {
                // The codec is read on every packet, so once detach nulls it, incoming bytes are
                // dropped.
                videoListener = VideoFeeder.VideoDataListener { bytes, size ->
                    codec?.sendDataToDecoder(bytes, size)
                }.also {
                    VideoFeeder.getInstance()?.primaryVideoFeed?.addVideoDataListener(it)
                }
            }
            videoStatus.text = video.statusLabel()
        } catch (t: Throwable) {
            // Any SDK failure is shown in the status line instead of crashing the screen.
            videoStatus.text = "Camera feed unavailable: " + (t.message ?: t.javaClass.simpleName)
        }
    }

    private fun detachVideoFeed() {
        try {
            // Listener removal and codec cleanup have separate try blocks so a failure in one does
            // not skip the other, and both fields are nulled either way.
            videoListener?.let { VideoFeeder.getInstance()?.primaryVideoFeed?.removeVideoDataListener(it) }
        } catch (_: Throwable) {
        }
        videoListener = null
        try {
            codec?.cleanSurface()
            codec?.destroyCodec()
        } catch (_: Throwable) {
        }
        codec = null
    }

    // endregion

    // region Cloud flight + media

    private fun startFlightSession() {
        val missionId = syncStore.currentMissionId()
            ?: syncStore.findIdByName(mission.name) ?: return
        Thread {
            try {
                val f = MissionSyncApi.startFlight(this, missionId)
                // A blank or missing id is stored as null, which keeps snapshots and stop calls
                // disabled.
                flightSessionId = f.optString("id").ifBlank { null }
                // A flight that ended, or a screen that closed, before this answer came is stopped now.
                if (isDestroyed || executor?.phase == MissionExecutor.Phase.Done) stopFlightSession()
            } catch (_: Exception) {
                // Offline mapping: the executor still runs, just no cloud session.
            }
        }.start()
    }

    private fun stopFlightSession() {
        // The id is cleared before the worker starts, so a second call (onFinished then onDestroy)
        // sends only one stop.
        val id = flightSessionId ?: return
        flightSessionId = null
        Thread {
            try {
                MissionSyncApi.stopFlight(this, id)
            } catch (_: Exception) {
            }
        }.start()
    }

    private fun captureSnapshot() {
        val fid = flightSessionId
        if (fid == null) {
            progress.text = "Snapshots are saved once a flight session has started."
            return
        }
        // The frame is copied on the UI thread; JPEG compression at quality 85 and the upload run
        // on a worker, whose result is posted back with runOnUiThread.
        val frame = try { videoView.bitmap } catch (_: Exception) { null }
        if (frame == null) {
            progress.text = "Could not capture the camera view."
            return
        }
        Thread {
            try {
                val out = ByteArrayOutputStream()
                frame.compress(Bitmap.CompressFormat.JPEG, 85, out)
                MissionSyncApi.uploadFlightMedia(
                    this, fid, out.toByteArray(),
                    filename = "snapshot.jpg", mime = "image/jpeg", kind = "snapshot"
                )
                runOnUiThread { progress.text = "Snapshot saved to this mission." }
            } catch (e: Exception) {
                runOnUiThread { progress.text = e.message ?: "Could not upload that snapshot." }
            }
        }.start()
    }

    // endregion
}
