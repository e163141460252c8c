/*
 * Shows the signed-in account's synced missions as a list of rows. On create it first draws the
 * snapshot stored on the phone, then pulls from the server and redraws, and while the screen is
 * resumed it repeats that pull every SyncCoordinator.INTERVAL_MS. Every coroutine runs in one
 * Main-dispatched scope, so network and storage work moves to Dispatchers.IO and the results
 * return to the main thread before any view is touched. Each row's Open button gets the mission's
 * JSON, downloading it first when the row carries none, saves it through MissionCache and starts
 * MissionPreviewActivity.
 */
package com.cytevan.dronemapper

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.cytevan.dronemapper.account.AccountStore
import com.cytevan.dronemapper.sync.MissionSyncApi
import com.cytevan.dronemapper.sync.MissionSyncStore
import com.cytevan.dronemapper.sync.SyncCache
import com.cytevan.dronemapper.sync.SyncCoordinator
import com.cytevan.dronemapper.sync.SyncedMission
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MissionsActivity : AppCompatActivity() {
    /**
     * The Main dispatcher lets coroutine bodies update views directly, and the single Job lets
     * onDestroy cancel every launched coroutine at once.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    lateinit var status: TextView
    private lateinit var list: LinearLayout
    lateinit var store: MissionSyncStore
    /**
     * Stays null until the first onResume; startPoll and onPause use it to stop the running loop.
     */
    private var pollJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_missions)
        status = findViewById(R.id.missionsStatus)
        list = findViewById(R.id.missionsList)
        store = MissionSyncStore(this)
        findViewById<Button>(R.id.btnRefreshMissions).setOnClickListener { refresh(true) }
        // Show last list instantly (works offline), then try to update from server.
        render(SyncCache.visible(store.snapshot()))
        // Passing false keeps a failed first pull quiet; only the refresh button, which passes
        // true, shows the error message.
        refresh(false)
    }

    override fun onResume() {
        super.onResume()
        startPoll()
    }

    override fun onPause() {
        // No pulls happen while the screen is paused, and onResume starts a fresh loop.
        pollJob?.cancel()
        super.onPause()
    }

    override fun onDestroy() {
        // A refresh or open still running would otherwise touch this screen after it is gone.
        scope.cancel()
        super.onDestroy()
    }

    private fun startPoll() {
        // Cancelling first means only one loop is running, even if startPoll is called again.
        pollJob?.cancel()
        pollJob = scope.launch {
            // The delay comes before the refresh, so the first polled pull happens one full
            // interval after resume. refresh launches its own coroutine, so the loop does not wait
            // for a pull to finish.
            while (isActive) {
                delay(SyncCoordinator.INTERVAL_MS)
                refresh(false)
            }
        }
    }

    private fun refresh(showErrors: Boolean) {
        // This check runs before anything is launched. When signed out, only the status text
        // changes and the list keeps whatever was last rendered.
        if (AccountStore.session(this) == null) {
            status.text = "Sign in to see missions saved on the website."
            return
        }
        scope.launch {
            try {
                val missions = withContext(Dispatchers.IO) {
                    // The fresh list and the stored snapshot both go through SyncCache.visible, so
                    // both paths show the same filtering.
                    SyncCache.visible(store.pull())
                }
                render(missions)
                status.text = if (missions.isEmpty()) {
                    "No missions in this account yet. Save one in the website planner."
                } else {
                    "Updated. This list stays in sync with the website for ${AccountStore.session(this@MissionsActivity)?.username}."
                }
            } catch (e: Exception) {
                // On failure the list falls back to the stored snapshot. During a silent poll the
                // status is only set when it is blank, so an earlier "Updated." message stays in
                // place.
                render(SyncCache.visible(store.snapshot()))
                if (showErrors) {
                    status.text = e.message ?: "Could not refresh. Showing the last list saved on this phone."
                } else if (status.text.isNullOrBlank()) {
                    status.text = "Showing the last list saved on this phone."
                }
            }
        }
    }

    private fun render(missions: List<SyncedMission>) {
        // Clearing first makes each call replace the whole list instead of appending to it.
        list.removeAllViews()
        if (missions.isEmpty()) {
            list.addView(
                TextView(this).apply {
                    text = "Nothing here yet."
                    setTextColor(ContextCompat.getColor(this@MissionsActivity, R.color.muted))
                },
            )
            return
        }
        missions.forEach { mission ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(ContextCompat.getColor(this@MissionsActivity, R.color.panel))
                // These padding and margin values are raw pixels, not dp.
                setPadding(28, 28, 28, 28)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = 16 }
            }
            row.addView(
                TextView(this).apply {
                    text = mission.name
                    setTextColor(ContextCompat.getColor(this@MissionsActivity, R.color.text))
                    textSize = 16f
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                },
            )
            val progress = SyncCache.formatProgress(mission.progress)
            if (progress.isNotBlank()) {
                row.addView(
                    TextView(this).apply {
                        text = progress
                        setTextColor(ContextCompat.getColor(this@MissionsActivity, R.color.accent))
                        textSize = 13f
                        setPadding(0, 8, 0, 0)
                    },
                )
            }
            row.addView(
                Button(this).apply {
                    text = "Open"
                    setOnClickListener { openMission(mission) }
                },
            )
            list.addView(row)
        }
    }

    private fun openMission(item: SyncedMission) {
        scope.launch {
            try {
                // A row with inline JSON opens without the network. Otherwise the full record is
                // fetched, and the parsed mission is stored, or the row itself if parsing gives
                // null. The response's "mission" object is then used as the JSON.
                val json = if (item.missionJson.isNullOrBlank()) {
                    withContext(Dispatchers.IO) {
                        val full = MissionSyncApi.getMission(this@MissionsActivity, item.id)
                        val mission = SyncCache.parseMission(full)
                        store.putLocal(mission ?: item)
                        full.optJSONObject("mission")?.toString()
                    }
                } else {
                    item.missionJson
                }
                // A null or blank result, for example a response without a "mission" object, shows
                // a download failure instead of opening.
                if (!json.isNullOrBlank()) {
                    MissionCache.save(this@MissionsActivity, json)
                    // The JSON and the current id are saved before the preview starts.
                    store.setCurrentMissionId(item.id)
                    startActivity(Intent(this@MissionsActivity, MissionPreviewActivity::class.java))
                } else {
                    status.text = "Could not download that mission."
                }
            } catch (e: Exception) {
                status.text = e.message ?: "Could not open that mission."
            }
        }
    }
}
