package com.cytevan.dronemapper.sync

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * On-device mission cache + offline queue. The shared library mirror is pushed to the
 * server while the phone has signal; data captured offline lands in the queue and flushes
 * on the next sync. Writes always land locally first so the app works with no signal.
 */
class MissionSyncStore(context: Context) {
    /**
     * Application context, so the store never holds on to an Activity.
     */
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("drone_mapper_sync", Context.MODE_PRIVATE)
    private val cacheFile = File(app.filesDir, "sync-missions-cache.json")
    private val queueFile = File(app.filesDir, "sync-missions-queue.json")

    fun snapshot(): SyncSnapshot =
        SyncCache.parseSnapshot(if (cacheFile.exists()) cacheFile.readText() else null)

    fun saveSnapshot(snapshot: SyncSnapshot) {
        cacheFile.writeText(SyncCache.toJson(snapshot))
    }

    fun queue(): List<JSONObject> =
        SyncCache.parseQueue(if (queueFile.exists()) queueFile.readText() else null)

    fun saveQueue(queue: List<JSONObject>) {
        queueFile.writeText(SyncCache.queueToJson(queue))
    }

    /**
     * Reads the queue file, replaces any queued item with the same type and id, and rewrites the
     * whole file.
     */
    fun enqueue(item: JSONObject) = saveQueue(SyncCache.enqueue(queue(), item))

    fun currentMissionId(): String? = prefs.getString("current_mission_id", null)
    fun setCurrentMissionId(id: String?) = prefs.edit().putString("current_mission_id", id).apply()

    /**
     * Deleted entries are skipped; if names repeat, the first in cache order wins.
     */
    fun findIdByName(name: String): String? =
        snapshot().missions.values.firstOrNull { it.name == name && !it.deleted }?.id

    fun newId(): String = UUID.randomUUID().toString()

    // ── merging + local writes ────────────────────────────────────────
    fun mergeRemote(changes: JSONObject): SyncSnapshot {
        val merged = SyncCache.mergeChanges(snapshot(), changes)
        saveSnapshot(merged)
        return merged
    }

    fun putLocal(item: SyncedMission) {
        val snap = snapshot()
        val missions = snap.missions.toMutableMap().apply { this[item.id] = item }
        saveSnapshot(snap.copy(missions = missions))
    }

    fun removeLocal(id: String) {
        val snap = snapshot()
        saveSnapshot(snap.copy(missions = snap.missions - id))
    }

    // ── sync ──────────────────────────────────────────────────────────
    /** Pull remote changes & fold them in. Flushes the queue first. Returns merged cache. */
    fun pull(): SyncSnapshot {
        // Flushing first means queued local edits reach the server before the changes are fetched
        // and merged over the cache.
        flush()
        // snapshot() is read again after flush, because flush may have written server rows into
        // the cache.
        return mergeRemote(MissionSyncApi.changes(app, snapshot().since))
    }

    /** Push queued offline work, in order. Items that fail or have an unknown type stay queued. */
    fun flush() {
        val remaining = mutableListOf<JSONObject>()
        for (item in queue()) {
            try {
                when (item.optString("type")) {
                    "mission" -> {
                        val missionJson = item.getJSONObject("mission")
                        // Blank id or name goes out as null.
                        val fixedId = item.optString("id").takeIf { it.isNotBlank() }
                        val fixedName = item.optString("name").takeIf { it.isNotBlank() }
                        val row = MissionSyncApi.saveMission(app, missionJson, fixedId, fixedName)
                        // The server's returned row replaces the local copy; a row without an id
                        // leaves the local copy as is.
                        SyncCache.parseMission(row)?.let { putLocal(it) }
                    }
                    "progress" ->
                        MissionSyncApi.putProgress(
                            app, item.getString("id"), item.getJSONObject("progress")
                        )
                    "delete" -> MissionSyncApi.deleteMission(app, item.getString("id"))
                    "settings" -> MissionSyncApi.putSettings(app, item.getJSONObject("settings"))
                    else -> remaining += item
                }
            } catch (e: Exception) {
                // Offline / server error — keep this op queued and carry on with the rest.
                remaining += item
            }
        }
        // The queue file is overwritten with only the items that did not go through.
        saveQueue(remaining)
    }

    // ── convenience ───────────────────────────────────────────────────
    /** Upload a mission as JSON.
     *  [id]/[name]: fixed identity so edits update the same server row instead of
     *  duplicating it. Null id → a fresh random id. */
    fun uploadMission(missionJson: String, id: String? = null, name: String? = null): SyncedMission {
        val missionObj = JSONObject(missionJson)
        val missionId = id ?: newId()
        // Name precedence: the explicit argument, then the mission's own "name", then "Untitled
        // survey".
        val missionName = name ?: missionObj.optString("name", "Untitled survey")
        // Fractional seconds since the epoch, the same unit parseMission reads from "updated_at".
        val now = System.currentTimeMillis() / 1000.0
        val synced = SyncedMission(missionId, missionName, missionJson, now, 1, false, null)
        // Cached before the upload, so the mission is kept even when the network call fails.
        putLocal(synced)
        setCurrentMissionId(missionId)
        try {
            val row = MissionSyncApi.saveMission(app, missionObj, missionId, synced.name)
            val fin = SyncCache.parseMission(row) ?: synced
            putLocal(fin); return fin
        } catch (e: Exception) {
            // Queued with the same id and name so the retry updates the same row; this replaces
            // any earlier queued save for this id.
            enqueue(
                JSONObject().put("type", "mission").put("id", missionId).put("name", synced.name).put("mission", missionObj)
            )
            return synced
        }
    }

    @Throws(JSONException::class)
    fun reportProgress(
        missionId: String, status: String, linesDone: Int, linesTotal: Int,
        photosDone: Int, photosTotal: Int, lastLat: Double? = null, lastLon: Double? = null,
    ) {
        val progress = JSONObject()
            .put("status", status).put("lines_done", linesDone).put("lines_total", linesTotal)
            .put("photos_done", photosDone).put("photos_total", photosTotal)
        lastLat?.let { progress.put("last_lat", it) }
        lastLon?.let { progress.put("last_lon", it) }
        try {
            // The progress update is sent or queued even when the mission is not cached.
            MissionSyncApi.putProgress(app, missionId, progress)
        } catch (e: Exception) {
            enqueue(JSONObject().put("type", "progress").put("id", missionId).put("progress", progress))
        }
        // The cache is only updated for missions it already holds.
        val cached = snapshot().missions[missionId] ?: return
        putLocal(cached.copy(progress = progress))
    }
}
