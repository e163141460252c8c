package com.cytevan.dronemapper

import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Shared by the Robolectric tests: the app, the test mission, and waiting on background work. */
object TestSupport {
    val app: DroneMapperApp get() = RuntimeEnvironment.getApplication() as DroneMapperApp

    /** Two short lines at 6 m, so a simulated flight takes seconds. */
    val missionJson: String by lazy { javaClass.getResource("/two-lines.json")!!.readText() }

    /** Runs the main looper until [done] holds (background threads post their results there). */
    fun waitFor(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
