/*
 * One test exercises the uncaught-exception handler that DroneMapperApp.onCreate installs.
 * Exceptions whose trace reaches the DJI SDK are turned into a Failed registration on
 * DjiKit.state. A DJI SDK failure off the main thread is swallowed, while on the main thread it is
 * both reported and forwarded. All other exceptions go to the handler that was installed before.
 * It also checks that startSdk reports a failure in its own setup as a message instead of
 * throwing.
 */
package com.cytevan.dronemapper

import android.content.Context
import android.content.ContextWrapper
import com.cytevan.dronemapper.TestSupport.app
import com.cytevan.dronemapper.dji.DjiKit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DroneMapperAppTest {
    @Test
    fun sdkFailuresAreReportedNotCrashed() {
        val passedOn = mutableListOf<Throwable>()
        val earlier = Thread.getDefaultUncaughtExceptionHandler()
        // Installed before onCreate, so this recorder becomes the earlier handler that the guard
        // forwards to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
        try {
            app.onCreate()
            val guard = Thread.getDefaultUncaughtExceptionHandler()!!
            // The SDK frame sits only in the cause's stack trace, so the guard must look through
            // causes. The published message uses the outer message, "native init".
            val sdk = IllegalStateException("native init", RuntimeException("inner").apply {
                stackTrace = arrayOf(StackTraceElement("dji.sdk.sdkmanager.DJISDKManager", "init", "DJISDKManager.java", 1))
            })
            guard.uncaughtException(Thread("SDK worker"), sdk)
            assertEquals(DjiKit.Registration.Failed, DjiKit.state.registration)
            assertEquals("DJI SDK failed to start: native init", DjiKit.state.message)
            val other = IllegalArgumentException("not ours")
            guard.uncaughtException(Thread.currentThread(), other)
            assertEquals(listOf<Throwable>(other), passedOn)

            // An app bug whose trace passes through the app's own dji package is not the SDK's.
            DjiKit.publish(DjiKit.State())
            val appBug = NullPointerException("app bug").apply {
                // This frame is in the app's own dji package, not the SDK's, so the exception must
                // be forwarded and must not change the state.
                stackTrace = arrayOf(StackTraceElement("com.cytevan.dronemapper.dji.DjiKit", "publish", "DjiKit.kt", 1))
            }
            guard.uncaughtException(Thread("worker"), appBug)
            assertEquals(listOf(other, appBug), passedOn)
            assertEquals(DjiKit.State(), DjiKit.state)
            // The SDK failing on the main thread is reported, and still crashes: the app could only freeze.
            guard.uncaughtException(Thread.currentThread(), sdk)
            assertEquals(DjiKit.Registration.Failed, DjiKit.state.registration)
            assertEquals(listOf(other, appBug, sdk), passedOn)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(earlier)
        }

        DjiKit.publish(DjiKit.State())
        // A getApplicationContext that throws shows that startSdk catches failures in its own
        // setup and publishes them as the SDK message.
        DroneMapperApp.startSdk(object : ContextWrapper(app) {
            override fun getApplicationContext(): Context = throw IllegalStateException("no application yet")
        })
        assertEquals("DJI SDK failed to start: no application yet", DjiKit.state.message)
    }
}
