/*
 * Serializes the mission snapshot and the offline queue to and from JSON, merges server deltas
 * into a snapshot, and formats progress for display, without holding any state of its own. Stored
 * snapshot text goes through parseSnapshot, a server delta is folded in by mergeChanges, and
 * toJson turns the result back into text; queue text follows the same round trip through
 * parseQueue, enqueue and queueToJson. Null, blank or malformed input gives an empty snapshot or
 * queue instead of an exception.
 */
package com.cytevan.dronemapper.sync

import org.json.JSONException
import org.json.JSONObject

/**
 * Offline-first mission cache + queue math for the library mirror
 * (delta merge; server time is the clock). Mission and progress blobs are
 * relayed as JSON objects.
 */
object SyncCache {

    fun empty() = SyncSnapshot(0.0, emptyMap())

    // ── serialization ─────────────────────────────────────────────────
    fun toJson(snapshot: SyncSnapshot): String {
        val missions = JSONObject()
        for (item in snapshot.missions.values) {
            missions.put(item.id, missionToJson(item))
        }
        return JSONObject().put("since", snapshot.since).put("missions", missions).toString()
    }

    // ── JSON parse (server payloads + our own files) ──────────────────
    fun parseMission(obj: JSONObject): SyncedMission? {
        val id = obj.optString("id").takeIf { it.isNotBlank() } ?: return null
        val missionObj = obj.optJSONObject("mission")
        // The fallback applies only when "name" is absent: it uses the embedded mission's name
        // unless that is empty, and otherwise "Untitled survey".
        val name = obj.optString("name", missionObj?.optString("name")?.ifEmpty { null } ?: "Untitled survey")
        val missionJson = missionObj?.toString()
        val progress = obj.optJSONObject("progress")
        return SyncedMission(
            id = id,
            name = name,
            missionJson = missionJson,
            updatedAt = obj.optDouble("updated_at", 0.0),
            version = obj.optInt("version", 1),
            deleted = obj.optBoolean("deleted", false),
            progress = progress,
        )
    }

    @Throws(JSONException::class)
    fun missionToJson(item: SyncedMission): JSONObject {
        val obj = JSONObject().put("id", item.id).put("name", item.name)
            .put("updated_at", item.updatedAt).put("version", item.version)
            .put("deleted", item.deleted)
        item.missionJson?.let { obj.put("mission", JSONObject(it)) }
        item.progress?.let { obj.put("progress", it) }
        return obj
    }

    fun parseSnapshot(raw: String?): SyncSnapshot {
        // Any parse failure, such as an entry under "missions" that is not an object, falls
        // through to the catch and gives an empty snapshot, so the whole cache is dropped rather
        // than only the bad entry.
        if (raw.isNullOrBlank()) return empty()
        return try {
            val root = JSONObject(raw)
            val missions = linkedMapOf<String, SyncedMission>()
            val m = root.optJSONObject("missions") ?: JSONObject()
            val keys = m.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val obj = m.getJSONObject(key)
                // Entries are keyed by their map key, not by the mission's own id, and entries
                // without a non-blank id are skipped.
                parseMission(obj)?.let { missions[key] = it }
            }
            SyncSnapshot(since = root.optDouble("since", 0.0), missions = missions)
        } catch (_: Exception) { empty() }
    }

    // ── merge (delta) ─────────────────────────────────────────────────
    fun mergeChanges(cache: SyncSnapshot, changes: JSONObject): SyncSnapshot {
        val missions = cache.missions.toMutableMap()

        val changedMissions = changes.optJSONArray("missions") ?: org.json.JSONArray()
        for (i in 0 until changedMissions.length()) {
            val obj = changedMissions.optJSONObject(i) ?: continue
            val incoming = parseMission(obj) ?: continue
            // A deleted row in a delta removes the entry outright, so deleted missions are never
            // kept in the cache as tombstones.
            if (incoming.deleted) {
                missions.remove(incoming.id)
            } else {
                val existing = missions[incoming.id]
                // A delta row without a mission body keeps the cached body, so a rename-only row
                // with just id and name leaves the stored mission JSON intact.
                val missionJson = incoming.missionJson ?: existing?.missionJson
                // Keep the locally-known progress unless a progress blob rode along.
                val progress = if (obj.has("progress")) incoming.progress else existing?.progress
                missions[incoming.id] = incoming.copy(missionJson = missionJson, progress = progress)
            }
        }

        val changedProgress = changes.optJSONArray("progress") ?: org.json.JSONArray()
        for (i in 0 until changedProgress.length()) {
            val p = changedProgress.optJSONObject(i) ?: continue
            val missionId = p.optString("mission_id")
            // Progress rows for missions not in the cache are ignored, which includes missions
            // removed earlier in this same merge.
            val existing = missions[missionId] ?: continue
            missions[missionId] = existing.copy(
                progress = if (p.optBoolean("deleted", false)) null else p,
            )
        }

        // since only moves forward. For example, a cache at 100 with server_time 90 stays at 100,
        // and a delta without server_time keeps the cached value.
        val serverTime = changes.optDouble("server_time", cache.since)
        return SyncSnapshot(since = maxOf(cache.since, serverTime), missions = missions)
    }

    // ── display ───────────────────────────────────────────────────────
    fun visible(snapshot: SyncSnapshot): List<SyncedMission> =
        snapshot.missions.values.filter { !it.deleted }.sortedByDescending { it.updatedAt }

    fun formatProgress(progress: JSONObject?): String {
        if (progress == null || progress.optBoolean("deleted", false)) return ""
        val parts = mutableListOf<String>()
        when (progress.optString("status")) {
            "in_progress" -> parts += "In progress"
            "paused" -> parts += "Paused"
            "aborted" -> parts += "Stopped"
            "completed" -> parts += "Completed"
        }
        // isNull is true for both missing keys and JSON nulls. For example, paused with 3 of 10
        // lines and 40 photos with no total renders as "Paused · 3/10 lines · 40 photos done"; an
        // unknown status adds no part.
        if (!progress.isNull("lines_done")) {
            val done = progress.optInt("lines_done")
            parts += if (!progress.isNull("lines_total")) "$done/${progress.optInt("lines_total")} lines" else "$done lines done"
        }
        if (!progress.isNull("photos_done")) {
            val done = progress.optInt("photos_done")
            parts += if (!progress.isNull("photos_total")) "$done/${progress.optInt("photos_total")} photos" else "$done photos done"
        }
        return parts.joinToString(" · ")
    }

    // ── offline queue ─────────────────────────────────────────────────
    // A queue item is a JSON object: {"type":..,"id":..,...}
    fun parseQueue(raw: String?): MutableList<JSONObject> {
        if (raw.isNullOrBlank()) return mutableListOf()
        return try {
            val arr = org.json.JSONArray(raw)
            // A single element that is not an object makes getJSONObject throw, and the whole
            // queue comes back empty.
            MutableList(arr.length()) { arr.getJSONObject(it) }
        } catch (_: Exception) { mutableListOf() }
    }

    fun queueToJson(queue: List<JSONObject>): String {
        val arr = org.json.JSONArray()
        queue.forEach { arr.put(it) }
        return arr.toString()
    }

    /** Appends [item], replacing any queued item of the same type and non-blank id. */
    fun enqueue(queue: List<JSONObject>, item: JSONObject): MutableList<JSONObject> {
        val type = item.optString("type")
        val id = item.optString("id")
        // An item is dropped only when it matches on both type and a non-blank id. For example,
        // with [progress/A, mission/A] queued, enqueuing a new progress/A gives [mission/A,
        // progress/A], so the replacement moves to the end. A blank id removes nothing.
        val kept = queue.filter {
            !(it.optString("type") == type && id.isNotBlank() && it.optString("id") == id)
        }.toMutableList()
        kept.add(item)
        return kept
    }
}
