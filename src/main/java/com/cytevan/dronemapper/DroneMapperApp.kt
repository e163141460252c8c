package com.cytevan.dronemapper

import android.app.Application
import android.content.Context
import android.os.Looper
import android.util.Log
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.cytevan.dronemapper.dji.DjiKit
import com.secneo.sdk.Helper

// Process-level init. Installs MultiDex and the packer Helper, and keeps DJI SDK init
// failures from crashing the app by reporting them to [DjiKit] instead.
class DroneMapperApp : MultiDexApplication() {

    /**
     * Base context must be attached before either install call runs.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
        // Helper.install runs after MultiDex so classes in secondary dex files can already be
        // loaded.
        Helper.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        // If the real cause is the DJI SDK failing to init, don't crash — report it
        // to DjiKit instead. Anything else, and an SDK failure that ended the main thread,
        // goes to the previous handler.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The earlier handler is captured first so non-SDK errors can still be passed on to it.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            if (isSdkInitFailure(error)) {
                Log.e(TAG, "DJI SDK init failed on ${thread.name}", error)
                // runCatching keeps a failure while reporting from escaping the uncaught-exception
                // handler.
                runCatching { DjiKit.reportInitFailure(error) }
                    .onFailure { Log.e(TAG, "Failed to publish SDK status", it) }
                // The main thread is dead by now, so the app could only freeze; it goes on to crash.
                if (thread == Looper.getMainLooper().thread) previousHandler?.uncaughtException(thread, error)
            } else {
                // With no earlier handler, nothing further happens for a non-SDK error.
                previousHandler?.uncaughtException(thread, error)
            }
        }
    }

    companion object {
        private const val TAG = "DroneMapperApp"

        // Start DJI SDK registration with the application context, containing any
        // failure instead of letting it crash the app. On failure the diagnostic is
        // published to DjiKit.
        fun startSdk(context: Context) {
            try {
                DjiKit.startRegistration(context.applicationContext)
            } catch (t: Throwable) {
                Log.e(TAG, "DJI SDK start failed", t)
                runCatching { DjiKit.reportInitFailure(t) }
                    .onFailure { Log.e(TAG, "Failed to publish SDK status", it) }
            }
        }

        // Walk the cause chain looking for DJI SDK or packer classes in the stack traces.
        private fun isSdkInitFailure(error: Throwable): Boolean {
            // The matches are substring tests over the full trace text of every cause, so a single
            // matching frame anywhere in the chain counts. "dji." must begin a class name, so the
            // app's own com.cytevan.dronemapper.dji package does not match.
            val stack = generateSequence(error) { it.cause }
                .joinToString("\n") { it.stackTraceToString() }
            return Regex("(^|\\s)dji\\.", RegexOption.MULTILINE).containsMatchIn(stack) || "DJISDK" in stack ||
                "org.apache.http" in stack || "secneo" in stack
        }
    }
}
