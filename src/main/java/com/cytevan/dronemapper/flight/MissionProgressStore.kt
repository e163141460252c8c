/*
 * Keeps one run's progress as a JSON string under a single key in private SharedPreferences. Each
 * save replaces the previous entry, load returns it only for a matching mission name, and clear
 * removes it.
 */
package com.cytevan.dronemapper.flight

import android.content.Context

import org.json.JSONObject

/** Tiny persistence for crash/disconnect resume. One saved run at a time. */
class MissionProgressStore(context: Context) {

    private val prefs = context.getSharedPreferences("mission_progress", Context.MODE_PRIVATE)

    fun save(progress: SavedProgress) {
        // apply() commits asynchronously, so a crash right after save may lose the write.
        prefs.edit().putString("progress", JSONObject().run {
            put("missionName", progress.missionName)
            put("lastCompletedLine", progress.lastCompletedLine)
            put("lastPhotoIndex", progress.lastPhotoIndex)
            put("lastLat", progress.lastLat)
            put("lastLon", progress.lastLon)
            put("savedAt", progress.savedAt)
            toString()
        }).apply()
    }

    fun load(missionName: String): SavedProgress? {
        val raw = prefs.getString("progress", null) ?: return null
        // A malformed entry or a missing field makes load return null instead of throwing.
        return try {
            val j = JSONObject(raw)
            val progress = SavedProgress(
                missionName = j.getString("missionName"),
                lastCompletedLine = j.getInt("lastCompletedLine"),
                lastPhotoIndex = j.getInt("lastPhotoIndex"),
                lastLat = j.getDouble("lastLat"),
                lastLon = j.getDouble("lastLon"),
                savedAt = j.getLong("savedAt")
            )
            // Progress saved for another mission is not returned, but it stays stored until it is
            // overwritten or cleared.
            if (progress.missionName == missionName) progress else null
        } catch (e: Exception) {
            null
        }
    }

    fun clear() {
        prefs.edit().remove("progress").apply()
    }
}
