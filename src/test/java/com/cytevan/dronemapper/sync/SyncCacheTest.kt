/*
 * Checks SyncCache's merge, parse, format and queue functions on hand-built JSON, with no Android
 * runtime or server. The snapshot tests build SyncedMission rows through one helper and compare
 * whole snapshots or their mission keys.
 */
package com.cytevan.dronemapper.sync

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class SyncCacheTest {
    /**
     * The id doubles as the name, and only the body and progress vary between rows.
     */
    private fun row(id: String, body: String?, progress: JSONObject? = null) =
        SyncedMission(id, id, body, 1.0, 1, false, progress)

    @Test
    fun mergeChangesRules() {
        val cached = SyncSnapshot(
            120.0,
            mapOf(
                "a" to row("a", """{"v":1}""", JSONObject().put("status", "paused")),
                "b" to row("b", """{"v":1}"""),
                "c" to row("c", """{"v":1}""", JSONObject().put("status", "paused")),
            ),
        )
        // The change list renames a with no body, deletes b, gives c a new body and progress, and
        // adds d. It also carries progress rows for d and for an id that is neither cached nor
        // sent.
        val changes = JSONObject()
            .put("missions", JSONArray()
                .put(JSONObject().put("id", "a").put("name", "A2").put("version", 2))
                .put(JSONObject().put("id", "b").put("deleted", true))
                .put(JSONObject().put("id", "c").put("mission", JSONObject().put("v", 2)).put("progress", JSONObject().put("status", "completed")))
                .put(JSONObject().put("id", "d").put("mission", JSONObject().put("v", 1))))
            .put("progress", JSONArray()
                .put(JSONObject().put("mission_id", "d").put("status", "in_progress"))
                .put(JSONObject().put("mission_id", "zzz").put("status", "in_progress")))
            .put("server_time", 100.0)
        val merged = SyncCache.mergeChanges(cached, changes)

        // b is removed, and the progress row for zzz does not create a mission.
        assertEquals(setOf("a", "c", "d"), merged.missions.keys)
        // No body rode along: the cached one and the cached progress stay.
        assertEquals("A2", merged.missions["a"]!!.name)
        assertEquals("""{"v":1}""", merged.missions["a"]!!.missionJson)
        assertEquals("paused", merged.missions["a"]!!.progress!!.getString("status"))
        // A body and progress sent with the change replace the cached ones.
        assertEquals("""{"v":2}""", merged.missions["c"]!!.missionJson)
        assertEquals("completed", merged.missions["c"]!!.progress!!.getString("status"))
        // d takes its progress from the separate progress list.
        assertEquals("in_progress", merged.missions["d"]!!.progress!!.getString("status"))
        // A server_time of 100, older than the cached 120, leaves since at 120; a later 130 moves
        // it forward.
        assertEquals(120.0, merged.since, 0.0)
        assertEquals(130.0, SyncCache.mergeChanges(merged, JSONObject().put("server_time", 130.0)).since, 0.0)
    }

    @Test
    fun corruptFilesReadAsEmpty() {
        // Unparsable text, and a snapshot whose mission entry is not an object, both read as
        // wholly empty rather than partly filled.
        assertEquals(SyncCache.empty(), SyncCache.parseSnapshot("{not json"))
        assertEquals(SyncCache.empty(), SyncCache.parseSnapshot("""{"since":5,"missions":{"a":[1]}}"""))
        // Queue entries that are not whole items are dropped, and here both are.
        assertEquals(0, SyncCache.parseQueue("""[{"type":"x"}, 3]""").size)
        val snap = SyncSnapshot(5.0, mapOf("a" to row("a", """{"v":1}""")))
        // Writing a snapshot and reading it back keeps its mission keys.
        assertEquals(snap.missions.keys, SyncCache.parseSnapshot(SyncCache.toJson(snap)).missions.keys)
    }

    @Test
    fun formatProgress() {
        // No progress and deleted progress both show nothing.
        assertEquals("", SyncCache.formatProgress(null))
        assertEquals("", SyncCache.formatProgress(JSONObject().put("deleted", true).put("status", "paused")))
        // aborted reads as Stopped; lines show done/total, while photos show only the count done.
        assertEquals("Stopped · 3/12 lines · 5 photos done",
            SyncCache.formatProgress(JSONObject().put("status", "aborted").put("lines_done", 3).put("lines_total", 12).put("photos_done", 5)))
        // An unknown status is left out, and with no total only the lines done are shown.
        assertEquals("2 lines done", SyncCache.formatProgress(JSONObject().put("status", "odd").put("lines_done", 2)))
    }

    @Test
    fun enqueueReplacesSameTypeAndIdOnly() {
        fun item(type: String, id: String, n: Int) = JSONObject().put("type", type).put("id", id).put("n", n)
        var q = SyncCache.enqueue(emptyList(), item("progress", "a", 1))
        q = SyncCache.enqueue(q, item("mission", "a", 2))
        q = SyncCache.enqueue(q, item("settings", "", 3))
        q = SyncCache.enqueue(q, item("settings", "", 4))
        q = SyncCache.enqueue(q, item("progress", "a", 5))
        // Only the progress item for a is replaced, by item 5, which lands at the end; the mission
        // item with the same id and both settings items stay.
        assertEquals(listOf(2, 3, 4, 5), q.map { it.getInt("n") })
    }
}
