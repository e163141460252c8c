/*
 * These tests cover MissionsActivity and the sync layer against the test server. They check that
 * local and remote missions are listed together, that queued offline work is pushed before the
 * changes pull, and that summary rows are downloaded when opened. They also check that repeated
 * progress reports collapse in the queue and that SyncCoordinator pulls every 12 seconds only
 * while signed in. offline points AccountApi at a port nothing listens on, so calls fail as they
 * would without a network, and restores the base URL afterwards.
 */
package com.cytevan.dronemapper

import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cytevan.dronemapper.TestSupport.app
import com.cytevan.dronemapper.TestSupport.click
import com.cytevan.dronemapper.TestSupport.launch
import com.cytevan.dronemapper.TestSupport.text
import com.cytevan.dronemapper.TestSupport.waitFor
import com.cytevan.dronemapper.account.AccountApi
import com.cytevan.dronemapper.account.AccountStore
import com.cytevan.dronemapper.sync.MissionSyncApi
import com.cytevan.dronemapper.sync.MissionSyncStore
import com.cytevan.dronemapper.sync.SyncCoordinator
import com.cytevan.dronemapper.sync.SyncedMission
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MissionsTest {
    private fun mission(name: String) = JSONObject(TestSupport.missionJson).put("name", name)

    /**
     * Totals are fixed at 12 lines and 120 photos. For example, progress(3) is shown as "In
     * progress · 3/12 lines · 40/120 photos".
     */
    private fun progress(lines: Int) = JSONObject().put("status", "in_progress").put("lines_done", lines)
        .put("lines_total", 12).put("photos_done", 40).put("photos_total", 120)

    /** Each row of the list: its texts, then its Open button. */
    private fun rows(activity: MissionsActivity): List<List<String>> {
        val list = activity.findViewById<LinearLayout>(R.id.missionsList)
        return (0 until list.childCount).map { i ->
            val row = list.getChildAt(i) as? ViewGroup ?: return@map listOf((list.getChildAt(i) as TextView).text.toString())
            (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() }
        }
    }

    /**
     * The last child of a row is its Open button.
     */
    private fun open(activity: MissionsActivity, row: Int) {
        val r = activity.findViewById<LinearLayout>(R.id.missionsList).getChildAt(row) as ViewGroup
        (r.getChildAt(r.childCount - 1) as Button).performClick()
    }

    /**
     * Port 9 has no listener, so every request fails quickly. finally restores the base URL even
     * if the block throws.
     */
    private fun <T> offline(block: () -> T): T {
        val base = System.getProperty(AccountApi.BASE_PROPERTY)
        System.setProperty(AccountApi.BASE_PROPERTY, "http://127.0.0.1:9/api")
        try { return block() } finally { System.setProperty(AccountApi.BASE_PROPERTY, base) }
    }

    @Test
    fun listPullsQueueThenChangesAndKeepsItOffline() {
        val store = MissionSyncStore(app)
        store.putLocal(SyncedMission("old", "Kept on the phone", null, 1.0, 1, false, null))
        val signedOut = launch(MissionsActivity::class.java).get()
        // Signed out, the screen still lists missions stored on the phone.
        assertEquals("Sign in to see missions saved on the website.", text(signedOut, R.id.missionsStatus))
        assertEquals(listOf(listOf("Kept on the phone", "Open")), rows(signedOut))

        TestSupport.signUp()
        // Saved on the website, with progress; then one made on the phone while offline.
        MissionSyncApi.saveMission(app, mission("North field"), "north", null)
        MissionSyncApi.saveMission(app, mission("Gone field"), "gone", null)
        MissionSyncApi.putProgress(app, "north", progress(3))
        // Deleted on the server, so the pull must not list "Gone field".
        MissionSyncApi.deleteMission(app, "gone")
        // Made while offline, the upload stays in the queue, as the size check shows.
        offline { store.uploadMission(mission("South field").toString(), "south") }
        assertEquals(1, store.queue().size)

        val activity = launch(MissionsActivity::class.java).get()
        waitFor("the pull") { text(activity, R.id.missionsStatus).startsWith("Updated.") }
        // The expected rows show that South field was pushed and then pulled, Gone field is
        // absent, North carries its progress line, and the phone-only mission stays.
        assertEquals(
            listOf(
                listOf("South field", "Open"),
                listOf("North field", "In progress · 3/12 lines · 40/120 photos", "Open"),
                listOf("Kept on the phone", "Open"),
            ),
            rows(activity),
        )
        // An empty queue, plus the server returning South field, shows the push happened during
        // the screen's load.
        assertTrue(store.queue().isEmpty())
        assertEquals("South field", MissionSyncApi.getMission(app, "south").getString("name"))

        MissionSyncApi.putProgress(app, "north", progress(4).put("status", "completed"))
        click(activity, R.id.btnRefreshMissions)
        // Row 1 is North field; after the refresh it shows the completed status.
        waitFor("the second pull") { rows(activity)[1].getOrNull(1)?.startsWith("Completed") == true }

        // A refresh that fails offline still shows the three rows already listed.
        offline { click(activity, R.id.btnRefreshMissions); waitFor("the failure") { !text(activity, R.id.missionsStatus).startsWith("Updated.") } }
        assertEquals(3, rows(activity).size)
    }

    @Test
    fun openDownloadsASummaryRowOrSaysItCannot() {
        TestSupport.signUp()
        MissionSyncApi.saveMission(app, mission("Remote field"), "remote", null)
        MissionSyncApi.saveMission(app, mission("Late field"), "late", null)
        val store = MissionSyncStore(app)
        // Summary rows: the library is already in sync, so the pull brings no body for them.
        val since = MissionSyncApi.changes(app, 0.0).getDouble("server_time")
        store.saveSnapshot(store.snapshot().copy(since = since))
        store.putLocal(SyncedMission("remote", "Remote field", null, 2.0, 1, false, null))
        store.putLocal(SyncedMission("missing", "Missing field", null, 1.0, 1, false, null))
        store.putLocal(SyncedMission("late", "Late field", null, 0.5, 1, false, null))

        val screen = launch(MissionsActivity::class.java)
        val activity = screen.get()
        waitFor("the pull") { text(activity, R.id.missionsStatus).startsWith("Updated.") }
        // The rows appear as remote, missing and late here; row 1 has no mission on the server, so
        // opening it shows the server's refusal.
        open(activity, 1)
        waitFor("the refusal") { text(activity, R.id.missionsStatus) == "There is no mission with that id." }
        assertNull(MissionCache.load(app))

        open(activity, 0)
        waitFor("the download") { MissionCache.load(app) != null }
        assertEquals("Remote field", JSONObject(MissionCache.load(app)!!).getString("name"))
        // Opening a summary downloads the body, stores it in the snapshot, caches it and marks it
        // as the current mission.
        assertEquals("remote", store.currentMissionId())
        assertTrue(store.snapshot().missions["remote"]!!.missionJson != null)
        assertEquals(MissionPreviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // Leaving the screen before a download arrives opens nothing.
        open(activity, 2)
        ShadowLooper.idleMainLooper()
        screen.pause().stop().destroy()
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("Remote field", JSONObject(MissionCache.load(app)!!).getString("name"))
    }

    @Test
    fun offlineWorkQueuesAndPushNowDeliversWhatTheServerTakes() {
        TestSupport.signUp()
        MissionSyncApi.saveMission(app, mission("Field"), "field", null)
        val store = MissionSyncStore(app)
        offline {
            store.reportProgress("field", "in_progress", 1, 2, 3, 6)
            store.reportProgress("field", "paused", 1, 2, 4, 6)
            // "nowhere" does not exist on the server; this report stays queued after the push.
            store.reportProgress("nowhere", "paused", 0, 2, 0, 6)
        }
        // The second report for "field" replaced the first.
        assertEquals(listOf("paused" to "field", "paused" to "nowhere"),
            store.queue().map { it.getJSONObject("progress").getString("status") to it.getString("id") })
        // The push delivers field's latest report, with photos_done 4. The server refuses the
        // report for the unknown mission, which therefore stays queued.
        SyncCoordinator.pushNow(app)
        waitFor("the push") { store.queue().size == 1 }
        assertEquals("nowhere", store.queue().single().getString("id"))
        assertEquals(4, MissionSyncApi.getMission(app, "field").getJSONObject("progress").getInt("photos_done"))
    }

    @Test
    fun backgroundSyncPullsEveryTwelveSecondsWhileSignedIn() {
        val store = MissionSyncStore(app)
        TestSupport.api
        // A home screen of an earlier test may have left it running on a looper since reset.
        SyncCoordinator.stop()
        SyncCoordinator.start(app)
        try {
            // Signed out, a 12-second tick pulls nothing, so since stays at 0.0.
            ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS)
            Thread.sleep(300)
            assertEquals(0.0, store.snapshot().since, 0.0)

            TestSupport.signUp()
            MissionSyncApi.saveMission(app, mission("Synced field"), "synced", null)
            // Once signed in, the next 12-second tick pulls the mission saved on the server.
            ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS)
            waitFor("the background pull") { store.snapshot().missions.containsKey("synced") }

            SyncCoordinator.stop()
            MissionSyncApi.saveMission(app, mission("Later field"), "later", null)
            // After stop, two full periods pass without a pull, so "later" never arrives.
            ShadowLooper.idleMainLooper(24, TimeUnit.SECONDS)
            Thread.sleep(300)
            assertTrue("synced" in store.snapshot().missions && "later" !in store.snapshot().missions)
        } finally {
            SyncCoordinator.stop()
            // Clearing the account keeps later tests from starting signed in.
            AccountStore.clear(app)
        }
    }
}
