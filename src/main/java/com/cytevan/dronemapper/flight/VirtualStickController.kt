/*
 * Puts the flight controller into virtual-stick mode and then sends the latest Command from a
 * background scheduler. Callers change the command with set or hover from any thread. The
 * AtomicReference lets each tick read a whole Command without locking. The loop starts only after
 * enable's request succeeds. disable stops the loop, zeroes the command and then turns virtual
 * stick off.
 */
package com.cytevan.dronemapper.flight

import com.cytevan.dronemapper.dji.DjiKit
import dji.common.flightcontroller.virtualstick.FlightControlData
import dji.common.flightcontroller.virtualstick.FlightCoordinateSystem
import dji.common.flightcontroller.virtualstick.RollPitchControlMode
import dji.common.flightcontroller.virtualstick.VerticalControlMode
import dji.common.flightcontroller.virtualstick.YawControlMode
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Streams virtual-stick commands to the DJI flight controller at 10 Hz.
 *
 *  - Horizontal : forward / right (body frame velocity, meters/second)
 *  - Yaw        : angle (degrees)
 *  - Vertical   : vertical velocity (meters/second)
 *
 * When [SWAP_PITCH_ROLL] is true, forward and right are exchanged before being sent.
 */
class VirtualStickController {

    /**
     * A single thread means two sends never run at the same time.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private var future: ScheduledFuture<*>? = null
    private val command = AtomicReference(Command())
    /**
     * Guards startLoop so that calling enable twice does not schedule a second loop.
     */
    private val running = AtomicBoolean(false)

    data class Command(
        val forwardMps: Float = 0f,
        val rightMps: Float = 0f,
        val yawDeg: Float = 0f,
        val verticalMps: Float = 0f,
    )

    fun enable(onDone: (String?) -> Unit) {
        val fc = DjiKit.flightController()
        // Without a controller, the error goes to the callback and nothing is configured.
        if (fc == null) { onDone("No flight controller"); return }
        // These modes are set before virtual stick is switched on, so the controller reads the
        // Command fields as velocities and an angle.
        fc.setRollPitchControlMode(RollPitchControlMode.VELOCITY)
        fc.setYawControlMode(YawControlMode.ANGLE)
        fc.setVerticalControlMode(VerticalControlMode.VELOCITY)
        fc.setRollPitchCoordinateSystem(FlightCoordinateSystem.BODY)
        fc.setVirtualStickModeEnabled(true) { err ->
            if (err != null) { onDone(err.description); return@setVirtualStickModeEnabled }
            fc.setVirtualStickAdvancedModeEnabled(true)
            startLoop()
            onDone(null)
        }
    }

    fun disable(onDone: ((String?) -> Unit)? = null) {
        stopLoop()
        // Zeroing the command means a later enable starts with all fields at zero rather than
        // resuming old motion.
        command.set(Command())
        // With no controller, the callback receives null, the same as success.
        val fc = DjiKit.flightController() ?: run { onDone?.invoke(null); return }
        fc.setVirtualStickModeEnabled(false) { onDone?.invoke(it?.description) }
    }

    fun set(cmd: Command) { command.set(cmd) }
    // Stops all motion but keeps the current heading.
    fun hover() { command.set(command.get().copy(forwardMps = 0f, rightMps = 0f, verticalMps = 0f)) }

    val isRunning: Boolean get() = running.get()

    private fun startLoop() {
        // getAndSet returns the old value, so only the first caller gets past this check.
        if (running.getAndSet(true)) return
        // Runs immediately and then every 100 ms.
        future = executor.scheduleAtFixedRate({
            // Missing or unavailable controllers skip a single tick rather than ending the loop,
            // so sending resumes on its own.
            val fc = DjiKit.flightController() ?: return@scheduleAtFixedRate
            if (!fc.isVirtualStickControlModeAvailable) return@scheduleAtFixedRate
            val c = command.get()
            val forward: Float
            val right: Float
            if (SWAP_PITCH_ROLL) {
                // With the swap on, Command(forwardMps = 2, rightMps = 0) is sent as
                // FlightControlData(0, 2, yaw, vertical).
                forward = c.rightMps; right = c.forwardMps
            } else {
                forward = c.forwardMps; right = c.rightMps
            }
            fc.sendVirtualStickFlightControlData(
                FlightControlData(forward, right, c.yawDeg, c.verticalMps),
                null,
            )
        }, 0, 100L, TimeUnit.MILLISECONDS)
    }

    private fun stopLoop() {
        running.set(false)
        // cancel(false) lets a tick that is already running finish its send.
        future?.cancel(false)
        future = null
    }

    companion object {
        const val SWAP_PITCH_ROLL = true
        const val HZ = 10
    }
}
