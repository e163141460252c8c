/*
 * Immutable mission record with optional JSON text, version, deleted flag and optional progress
 * object.
 */
package com.cytevan.dronemapper.sync

import org.json.JSONObject

data class SyncedMission(
    val id: String,
    val name: String,
    val missionJson: String?,
    val updatedAt: Double,
    val version: Int,
    val deleted: Boolean,
    val progress: JSONObject?,
)
