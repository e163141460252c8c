package com.cytevan.dronemapper.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cytevan.dronemapper.account.AccountStore

/**
 * Keeps the on-device copy of the server's mission library fresh. Every [INTERVAL_MS],
 * while signed in, it pulls in the background. A pull also flushes any queued offline
 * writes, so things created or edited with no signal get pushed whenever the connection
 * returns.
 */
object SyncCoordinator {
    const val INTERVAL_MS = 12_000L

    /**
     * Ticks run on the main thread; network work is moved onto a separate Thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var running = false
    private var app: Context? = null

    private val tick = object : Runnable {
        override fun run() {
            val ctx = app ?: return
            // Re-checked on each tick so a stop() between posts ends the chain.
            if (!running) return
            if (AccountStore.session(ctx) != null) {
                Thread {
                    try {
                        // pull() merges remote changes AND flushes the offline queue, so a
                        // single periodic call both refreshes the library and re-uploads
                        // anything that was created/edited while the phone had no signal.
                        MissionSyncStore(ctx).pull()
                    } catch (_: Exception) {
                        // Offline / not connected — stay quiet and try again next tick.
                    }
                }.start()
            }
            // Rescheduled even when signed out, so sync resumes after sign-in. It does not wait
            // for the previous pull to finish.
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    fun start(context: Context) {
        // Updated even when already running.
        app = context.applicationContext
        if (running) return
        running = true
        // Removed before posting so start() never runs two tick chains at once.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    /** Push buffered offline work right now. */
    fun pushNow(context: Context) {
        val ctx = context.applicationContext
        // Runs regardless of running or session state; failures are dropped silently.
        Thread {
            try { MissionSyncStore(ctx).flush() } catch (_: Exception) { }
        }.start()
    }
}
