package com.cytevan.dronemapper

import android.content.Context
import java.io.File

/** Persists the most recently imported mission JSON in the app's files directory. */
object MissionCache {
    private fun file(context: Context) = File(context.filesDir, "last-mission.json")

    fun save(context: Context, json: String) {
        // Overwrites the previous file, so only one mission is kept.
        file(context).writeText(json)
    }

    fun load(context: Context): String? {
        val f = file(context)
        // Null means no mission has been saved yet.
        return if (f.exists()) f.readText() else null
    }
}
