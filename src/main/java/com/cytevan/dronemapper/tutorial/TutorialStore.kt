/*
 * Tracks tutorial state in two places: private SharedPreferences on the device and the account
 * settings reached through MissionSyncApi. shouldAutoStart decides whether to launch the tour from
 * both sources plus a pending-onboarding flag. persistCompletion writes completion locally first,
 * then merges it into the remote settings.
 */
package com.cytevan.dronemapper.tutorial

import android.content.Context
import android.content.SharedPreferences
import com.cytevan.dronemapper.sync.MissionSyncApi
import org.json.JSONObject

class TutorialStore(context: Context) {
    private val app = context.applicationContext
    private val prefs: SharedPreferences = app.getSharedPreferences("drone_mapper_tutorial", Context.MODE_PRIVATE)

    fun localCompleted(): Boolean = prefs.getBoolean(KEY_COMPLETED, false)

    fun markLocalCompleted(skipped: Boolean) {
        prefs.edit()
            .putBoolean(KEY_COMPLETED, true)
            .putBoolean(KEY_SKIPPED, skipped)
            .putLong(KEY_AT, System.currentTimeMillis())
            .apply()
    }

    fun pendingOnboarding(): Boolean = prefs.getBoolean(KEY_PENDING, false)

    fun setPendingOnboarding(pending: Boolean) {
        prefs.edit().putBoolean(KEY_PENDING, pending).apply()
    }

    /**
     * The timestamp is in seconds (millis / 1000.0), unlike the local KEY_AT, which stores raw
     * milliseconds.
     */
    fun completionPayload(skipped: Boolean): JSONObject = JSONObject()
        .put(Tutorial.SETTINGS_COMPLETED, true)
        .put(Tutorial.SETTINGS_SKIPPED, skipped)
        .put(Tutorial.SETTINGS_AT, System.currentTimeMillis() / 1000.0)

    /**
     * A skipped tour counts as completed; a null settings object or missing keys count as not
     * completed.
     */
    fun completedFromSettings(settings: JSONObject?): Boolean {
        if (settings == null) return false
        return settings.optBoolean(Tutorial.SETTINGS_COMPLETED, false) ||
            settings.optBoolean(Tutorial.SETTINGS_SKIPPED, false)
    }

    /**
     * Auto-start needs both conditions: no completion in either source and the pending flag set.
     * An install where the flag was never set never starts the tour on its own.
     */
    fun shouldAutoStart(settings: JSONObject?): Boolean {
        if (Tutorial.isCompleted(completedFromSettings(settings), localCompleted())) return false
        return pendingOnboarding()
    }

    fun persistCompletion(skipped: Boolean) {
        markLocalCompleted(skipped)
        setPendingOnboarding(false)
        try {
            // Reads the current settings so the write keeps unrelated keys. If the read throws or
            // has no settings object, the patch goes onto an empty object.
            val merged = try {
                MissionSyncApi.getSettings(app).optJSONObject("settings")
            } catch (_: Exception) {
                null
            } ?: JSONObject()
            val patch = completionPayload(skipped)
            // Patch values overwrite any existing keys of the same name.
            for (key in patch.keys()) merged.put(key, patch.get(key))
            MissionSyncApi.putSettings(app, merged)
        } catch (_: Exception) {
            // Failures are ignored; the local prefs already hold the completion.
        }
    }

    companion object {
        private const val KEY_COMPLETED = "completed"
        private const val KEY_SKIPPED = "skipped"
        private const val KEY_AT = "at"
        private const val KEY_PENDING = "pending"
    }
}
