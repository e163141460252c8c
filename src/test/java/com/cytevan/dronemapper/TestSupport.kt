package com.cytevan.dronemapper

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cytevan.dronemapper.account.AccountApi
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import stubs.api.ApiStandIn

/** Shared by the Robolectric tests: the app, the API stand-in, the test mission, waiting on work. */
object TestSupport {
    const val PASSWORD = "correct horse battery"

    val app: DroneMapperApp get() = RuntimeEnvironment.getApplication() as DroneMapperApp

    /** One API stand-in for the run, on a free loopback port, with the app pointed at it. */
    val api: ApiStandIn by lazy {
        ApiStandIn(stageSeconds = 0.4).start().also { System.setProperty(AccountApi.BASE_PROPERTY, it.baseUrl) }
    }

    /** Two short lines at 6 m, so a simulated flight takes seconds. */
    val missionJson: String by lazy { javaClass.getResource("/two-lines.json")!!.readText() }

    private var users = 0

    /** Signs a new pilot up through the app's own client; returns the username. */
    fun signUp(): String {
        api
        val name = "pilot${System.nanoTime()}-${users++}"
        AccountApi.signup(app, name, PASSWORD)
        return name
    }

    fun <A : Activity> launch(type: Class<A>, intent: Intent? = null): ActivityController<A> {
        api
        return Robolectric.buildActivity(type, intent).setup()
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun type(activity: Activity, id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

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
