/*
 * Flies a Mission as a chain of asynchronous steps (camera setup, takeoff, a takeoff poll, virtual
 * stick enable), each of which starts the next from its completion callback before the 100 ms loop
 * takes over. The loop and the takeoff poll share one scheduler thread. They read the `stop` and
 * `paused` flags and `phase`, which the pilot's start, pause, resume and abort calls also change.
 * Every ending (mission complete, pilot abort, low battery or Smart RTH) goes through goHome,
 * which cancels the loop, disables the stick and sets Done only inside the SDK callbacks.
 */
package com.cytevan.dronemapper.flight

import com.cytevan.dronemapper.Units
import com.cytevan.dronemapper.dji.DjiKit
import com.cytevan.dronemapper.mission.Mission

import dji.common.flightcontroller.SmartRTHState

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs

/**
 * Executes a computed mission over DJI virtual stick.
 *
 * Lifecycle: prepare camera/gimbal → take off → enable virtual stick →
 * climb to mission altitude → fly each waypoint with [PositionController] →
 * fire photos at line starts/ends when the trigger distance/time gate passes →
 * after the last waypoint (or on abort), turn off stick and command Go Home.
 * Progress is persisted after every completed line so an interrupted run can resume.
 */
class MissionExecutor(
    private val mission: Mission,
    private val progressStore: MissionProgressStore,
    private val listener: Listener
) {

    /**
     * Callbacks come from whichever thread triggered them: DJI completion callbacks, or the
     * scheduler thread for loop ticks and the takeoff poll.
     */
    interface Listener {
        fun onStatus(text: String)
        fun onProgress(line: Int, totalLines: Int, photos: Int, detail: String)
        fun onFinished(reason: String, returnedHome: Boolean)
        fun onError(message: String)
    }

    enum class Phase { Idle, Preparing, TakingOff, Climbing, Flying, Paused, Returning, Done }

    @Volatile
    var phase: Phase = Phase.Idle
        private set

    private val stick = VirtualStickController()
    private val position = PositionController()
    private val trigger = PhotoTrigger(mission.photoTriggers.distanceM, mission.photoTriggers.minIntervalSec)
    /**
     * A single thread runs ticks and takeoff polls one at a time, so a tick never overlaps another
     * tick.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private var loop: ScheduledFuture<*>? = null

    /**
     * Set by abort and finishAndRth and cleared only by start; pending callbacks and ticks check
     * it and stand down once Go Home has begun.
     */
    private val stop = AtomicBoolean(false)
    private val paused = AtomicBoolean(false)

    /**
     * On resume this is a filtered subset of the mission's waypoints, and wpIndex indexes into
     * this list.
     */
    private var waypoints: List<Mission.Waypoint> = mission.waypoints
    private var wpIndex = 0
    private var currentLine = 0
    private var lastPose: PositionController.Pose? = null
    private var takeoffStartedAt = 0L
    /**
     * While true, the next Flying tick on a line-end leg shoots without the distance gate.
     */
    private var forcePhotoOnArrival = true

    /** Start (or resume) the mission. [resumeFromLine] skips already-done lines. */
    fun start(resumeFromLine: Int? = null) {
        // Calls made during a run are ignored; only Idle or Done can start.
        if (phase != Phase.Idle && phase != Phase.Done) return
        stop.set(false)
        paused.set(false)
        val startLine = resumeFromLine ?: 0
        // Example: resumeFromLine = 3 keeps only waypoints whose lineIndex is 3 or higher; null or
        // 0 keeps them all.
        waypoints = if (startLine > 0) {
            mission.waypoints.filter { it.lineIndex >= startLine }
        } else {
            mission.waypoints
        }
        if (waypoints.isEmpty()) {
            listener.onError("No waypoints to fly.")
            return
        }
        wpIndex = 0
        currentLine = waypoints.first().lineIndex
        forcePhotoOnArrival = true
        phase = Phase.Preparing
        listener.onStatus("Preparing camera and virtual stick…")

        // A camera error does not stop the run; takeoff proceeds either way.
        trigger.prepareCamera { err ->
            if (err != null) listener.onStatus("Camera warning: $err (continuing)")
            ensureAirborneThenStick()
        }
    }

    fun pause() {
        // Pause is ignored while climbing or taking off; it applies only to grid flight.
        if (phase != Phase.Flying) return
        paused.set(true)
        phase = Phase.Paused
        stick.hover()
        // Saves with no completedLine, so the line being flown is recorded as not yet done.
        saveProgress()
        listener.onStatus("Paused — hovering. Resume when ready.")
    }

    fun resume() {
        if (phase != Phase.Paused) return
        paused.set(false)
        phase = Phase.Flying
        listener.onStatus("Resumed.")
    }

    /** Abort from the pilot, or automatically from the safety checks. */
    fun abort(reason: String) {
        // Stops a second abort from issuing Go Home again.
        if (phase == Phase.Done || phase == Phase.Returning) return
        stop.set(true)
        paused.set(false)
        phase = Phase.Returning
        saveProgress()
        listener.onStatus("Abort: $reason — returning to home.")
        goHome(reason)
    }

    /**
     * Idle, Returning and Done count as inactive.
     */
    fun isActive(): Boolean = phase == Phase.Flying || phase == Phase.Paused ||
        phase == Phase.Preparing || phase == Phase.TakingOff || phase == Phase.Climbing

    // --- Flight sequence ------------------------------------------------

    private fun ensureAirborneThenStick() {
        // An abort while the camera was being prepared has already started Go Home.
        if (stop.get()) return
        val fc = DjiKit.flightController()
        if (fc == null) {
            listener.onError("No flight controller")
            phase = Phase.Idle
            return
        }
        val isFlying = fc.state?.isFlying == true
        // An aircraft already in the air skips takeoff entirely.
        if (isFlying) {
            enableStickAndFly()
            return
        }
        phase = Phase.TakingOff
        listener.onStatus("Taking off…")
        takeoffStartedAt = System.currentTimeMillis()
        // After the takeoff command succeeds, isFlying is polled before virtual stick is enabled.
        fc.startTakeoff { err ->
            if (err != null) {
                listener.onError("Takeoff failed: ${err.description}")
                phase = Phase.Idle
                return@startTakeoff
            }
            waitUntilFlyingThenEnableStick()
        }
    }

    private fun waitUntilFlyingThenEnableStick() {
        // Polls every 500 ms until the aircraft reports flying, and gives up once more than 20 s
        // have passed since takeoffStartedAt (roughly 40 polls).
        executor.schedule({
            val fc = DjiKit.flightController()
            val flying = fc?.state?.isFlying == true
            val elapsed = System.currentTimeMillis() - takeoffStartedAt
            when {
                // An abort during takeoff has already started Go Home, so the poll ends here.
                stop.get() -> {}
                flying -> enableStickAndFly()
                elapsed > 20_000 -> {
                    listener.onError("Takeoff timed out.")
                    phase = Phase.Idle
                }
                else -> waitUntilFlyingThenEnableStick()
            }
        }, 500, TimeUnit.MILLISECONDS)
    }

    private fun enableStickAndFly() {
        stick.enable { err ->
            if (err != null) {
                listener.onError("Could not enable virtual stick: $err")
                phase = Phase.Idle
                return@enable
            }
            // An abort while virtual stick was being enabled has already started Go Home.
            if (stop.get()) {
                stick.disable()
                return@enable
            }
            // Climbing starts the loop; the loop itself moves the phase to Flying at altitude.
            phase = Phase.Climbing
            listener.onStatus("Virtual stick on. Climbing to ${Units.formatAltitudeFt(mission.settings.altitudeM)}…")
            startLoop()
        }
    }

    // --- 100 ms control loop --------------------------------------------

    private fun startLoop() {
        // Zero initial delay and a 100 ms period; the future is kept so goHome can cancel it.
        loop = executor.scheduleAtFixedRate({ tick() }, 0, 100, TimeUnit.MILLISECONDS)
    }

    private fun tick() {
        // After a stop, a tick continues only while Returning, where the phase switch does
        // nothing.
        if (stop.get() && phase != Phase.Returning) return
        // Hover is re-sent on every paused tick so the aircraft keeps holding position, and the
        // battery and Smart RTH checks still run while it hovers.
        if (paused.get()) {
            stick.hover()
            maybeRthForBattery()
            maybeConfirmSmartRth()
            return
        }
        // With no usable position the whole tick is skipped, including the battery and Smart RTH
        // checks.
        val pose = readPose() ?: return
        lastPose = pose
        maybeRthForBattery()
        maybeConfirmSmartRth()

        when (phase) {
            // The target takes the aircraft's own lat/lon, so only altitude error drives the
            // controller.
            Phase.Climbing -> {
                // Hold the current position while climbing.
                val target = currentTarget().copy(lat = pose.lat, lon = pose.lon, cruiseMps = 0.0)
                // climb at 0.5 m/s regardless of cruise speed
                val out = position.step(pose, target.copy(cruiseMps = 0.5))
                // copy(0f, 0f) replaces the command's first two constructor fields with zero and
                // keeps the rest from the controller.
                stick.set(out.command.copy(0f, 0f))
                listener.onProgress(currentLine, mission.computed.lineCount, trigger.shotsTaken,
                    "Climbing  alt ${Units.formatAltitudeFt(pose.altM, 1)} / ${Units.formatAltitudeFt(mission.settings.altitudeM)}")
                // Within 1.5 m counts as on altitude; for example, 58.6 m against a 60 m target
                // gives 1.4 m, so flight begins.
                if (abs(pose.altM - mission.settings.altitudeM) <= 1.5) {
                    phase = Phase.Flying
                    // Resets the trigger's reference point to here and clears its last-shot time,
                    // so the interval gate passes on the first shot.
                    trigger.reset(pose.lat, pose.lon)
                    listener.onStatus("On altitude. Flying the grid.")
                }
            }

            Phase.Flying -> {
                // Running past the last waypoint ends the mission through Go Home.
                if (wpIndex >= waypoints.size) {
                    finishAndRth("Mission complete")
                    return
                }
                val wp = waypoints[wpIndex]
                currentLine = wp.lineIndex
                val target = PositionController.Target(
                    lat = wp.lat, lon = wp.lon, altM = wp.altM,
                    headingDeg = wp.headingDeg, cruiseMps = mission.settings.speedMps
                )
                val out = position.step(pose, target)
                stick.set(out.command)

                // Distance-gated photos while flying toward a line end.
                if (wp.type == "line-end") {
                    trigger.maybeShoot(pose.lat, pose.lon, force = forcePhotoOnArrival)
                    forcePhotoOnArrival = false
                }

                listener.onProgress(currentLine + 1, mission.computed.lineCount, trigger.shotsTaken,
                    "Line ${currentLine + 1}/${mission.computed.lineCount}  " +
                            "${Units.formatDistanceFt(out.distanceM)} to waypoint  alt ${Units.formatAltitudeFt(pose.altM, 1)}")

                // Arrival is decided by PositionController.step; the index advances only on
                // arrival.
                if (out.arrived) {
                    // Shoot on arrival at a line start; shoot and checkpoint
                    // progress on arrival at a line end.
                    if (wp.type == "line-start") {
                        trigger.maybeShoot(pose.lat, pose.lon, force = true)
                        forcePhotoOnArrival = true
                    }
                    if (wp.type == "line-end") {
                        trigger.maybeShoot(pose.lat, pose.lon, force = true)
                        // Records this line as completed, so a resume can skip it.
                        saveProgress(wp.lineIndex)
                    }
                    wpIndex++
                    // If the next waypoint starts a new line, arm a photo there.
                    if (wpIndex < waypoints.size && waypoints[wpIndex].lineIndex != currentLine) {
                        forcePhotoOnArrival = true
                    }
                }
            }

            Phase.Returning, Phase.Paused, Phase.Done, Phase.Idle, Phase.Preparing, Phase.TakingOff -> {
                // Not flying the grid.
            }
        }
    }

    private fun currentTarget(): PositionController.Target {
        // Falls back to the last waypoint when the index has run past the end; start guarantees
        // the list is non-empty.
        val wp = waypoints.getOrNull(wpIndex) ?: waypoints.last()
        return PositionController.Target(wp.lat, wp.lon, wp.altM, wp.headingDeg, mission.settings.speedMps)
    }

    private fun readPose(): PositionController.Pose? {
        val fc = DjiKit.flightController() ?: return null
        val state = fc.state ?: return null
        val loc = state.aircraftLocation ?: return null
        // NaN latitude or longitude means no position fix, so no pose is returned.
        if (loc.latitude.isNaN() || loc.longitude.isNaN()) return null
        // A NaN altitude falls back to the ultrasonic height.
        val alt = if (loc.altitude.isNaN()) {
            state.ultrasonicHeightInMeters.toDouble()
        } else {
            loc.altitude.toDouble()
        }
        return PositionController.Pose(loc.latitude, loc.longitude, alt, state.attitude.yaw)
    }

    // --- Safety ---------------------------------------------------------

    private fun maybeRthForBattery() {
        val percent = DjiKit.batteryPercent
        // A negative percentage means no reading, so the check is skipped.
        if (percent < 0) return
        if (BatteryBudget.shouldAutoRth(percent, mission.rth.lowBatteryPercent)) {
            // abort returns at once if Go Home is already under way, so repeated ticks do not
            // stack returns.
            abort("Battery $percent% reached the ${mission.rth.lowBatteryPercent}% auto-RTH threshold")
        }
    }

    private fun maybeConfirmSmartRth() {
        val fc = DjiKit.flightController() ?: return
        val assessment = fc.state?.goHomeAssessment ?: return
        when (assessment.smartRTHState) {
            // Aborts first, which ends the loop, disables the stick and starts Go Home, then
            // confirms the aircraft's own return request.
            SmartRTHState.COUNTING_DOWN -> {
                abort("Smart RTH requested — confirming return to home")
                fc.confirmSmartReturnToHomeRequest(true, null)
            }
            else -> {}
        }
    }

    private fun saveProgress(completedLine: Int? = null) {
        // Nothing is saved until the loop has read at least one pose.
        val pose = lastPose ?: return
        val line = completedLine ?: currentLine - 1
        progressStore.save(
            SavedProgress(
                missionName = mission.name,
                lastCompletedLine = line.coerceAtLeast(-1),
                lastPhotoIndex = trigger.shotsTaken,
                lastLat = pose.lat,
                lastLon = pose.lon,
                savedAt = System.currentTimeMillis()
            )
        )
    }

    // --- Shutdown -------------------------------------------------------

    private fun finishAndRth(reason: String) {
        stop.set(true)
        // Cleared before Go Home so a finished mission offers no resume.
        progressStore.clear()   // clean finish: nothing to resume
        goHome(reason)
    }

    private fun goHome(reason: String) {
        phase = Phase.Returning
        // cancel(false) lets a tick that is already running finish rather than interrupting it.
        loop?.cancel(false)
        // Hover is sent before disabling so the last movement command is not left in effect.
        stick.hover()
        val fc = DjiKit.flightController()
        // Go Home is requested only after virtual stick is off, inside the disable callback.
        stick.disable {
            // With no flight controller no return can be commanded, so the pilot is told to take
            // over and the run ends.
            if (fc == null) {
                listener.onError("RTH failed: no flight controller. Take over on the remote.")
                phase = Phase.Done
                listener.onFinished(reason, false)
                return@disable
            }
            // Phase becomes Done either way; returnedHome reports whether the Go Home command
            // succeeded.
            fc.startGoHome { err ->
                if (err != null) {
                    listener.onError("RTH failed: ${err.description}. Take over on the remote.")
                    phase = Phase.Done
                    listener.onFinished(reason, false)
                } else {
                    phase = Phase.Done
                    listener.onFinished(reason, true)
                }
            }
        }
    }
}
