package com.cytevan.dronemapper

import android.app.Activity
import android.widget.TextView
import com.cytevan.dronemapper.account.AccountApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start under Robolectric, its host here (not a test; `mvn test` leaves it out):
 * `mvn -q test -Dtest=StartApp` starts the manifest's application (DroneMapperApp) and launcher
 * activity with the DJI SDK stand-in from stubs/dji, and prints what the home screen shows. Add
 * -Ddronemapper.api.base=<the API stand-in's base URL> to point the app at a running stubs/api.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = TestSupport.app
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val home = Robolectric.buildActivity(type, launch).setup().get()
        TestSupport.waitFor("the home screen") { home.findViewById<TextView>(R.id.accountStatus).text.isNotEmpty() }
        println("${app.javaClass.simpleName} started ${type.simpleName} (API at ${System.getProperty(AccountApi.BASE_PROPERTY)}); the home screen shows:")
        val ids = listOf(R.id.accountStatus, R.id.mosaicStatus, R.id.btnLogin, R.id.btnLogout, R.id.btnAccountSettings,
            R.id.sdkStatus, R.id.productStatus, R.id.keyHint, R.id.btnImport, R.id.btnOpenLast, R.id.btnMissions,
            R.id.btnStockpile, R.id.btnTutorial)
        for (id in ids) {
            val view = home.findViewById<TextView>(id)
            if (view.isShown) println("  ${if (view.isClickable) "[${view.text}]" else view.text}")
        }
    }
}
