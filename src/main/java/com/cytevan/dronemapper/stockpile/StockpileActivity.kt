/*
 * Lists the signed-in account's stockpile jobs and lets the user pick one, upload photos to it,
 * and start mosaic, volume or survey-processing runs through MissionSyncApi. refresh fetches the
 * job list on the IO dispatcher and stores it in jobs. It then calls render to rebuild the rows,
 * bindTopBar to show one job's processing state, and maybePoll to start a 12-second polling loop
 * while any job is still active. Tapping a row stores its id in selectedId, and upload and
 * runJobAction do nothing until that is set. Both of those end by calling refresh, so the screen
 * reloads from the server after every action.
 */
package com.cytevan.dronemapper.stockpile

import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.cytevan.dronemapper.R
import com.cytevan.dronemapper.account.AccountStore
import com.cytevan.dronemapper.sync.MissionSyncApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class StockpileActivity : AppCompatActivity() {
    /**
     * Coroutines start on the main thread, so their bodies may touch views directly and switch to
     * Dispatchers.IO only for blocking calls.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private lateinit var status: TextView
    private lateinit var processStage: TextView
    private lateinit var processBar: ProgressBar
    private lateinit var processPct: TextView
    private lateinit var list: LinearLayout
    private lateinit var btnUpload: Button
    private lateinit var btnMosaic: Button
    private lateinit var btnVolume: Button
    private lateinit var btnProcess: Button
    /**
     * Holds the result of the last successful fetch and is replaced whole each time; render,
     * maybePoll and the polling loop all read it.
     */
    private var jobs: List<JSONObject> = emptyList()
    /**
     * Stays null until a row is tapped; while it is null, uploads and job actions return without
     * doing anything.
     */
    private var selectedId: String? = null
    /**
     * Kept so maybePoll can avoid starting a second loop while one is running, and so onDestroy
     * can stop it.
     */
    private var pollJob: Job? = null

    /**
     * If the user cancels the picker, the uri list is empty and nothing is uploaded.
     */
    private val openPhotos = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> if (uris.isNotEmpty()) upload(uris) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stockpile)
        status = findViewById(R.id.stockpileStatus)
        processStage = findViewById(R.id.processStage)
        processBar = findViewById(R.id.processBar)
        processPct = findViewById(R.id.processPct)
        list = findViewById(R.id.stockpileList)
        btnUpload = findViewById(R.id.btnUploadPhotos)
        btnMosaic = findViewById(R.id.btnBuildMosaic)
        btnVolume = findViewById(R.id.btnComputeVolume)
        btnProcess = findViewById(R.id.btnProcessSurvey)
        findViewById<Button>(R.id.btnRefreshJobs).setOnClickListener { refresh() }
        btnUpload.setOnClickListener { openPhotos.launch(arrayOf("image/jpeg", "image/*")) }
        btnMosaic.setOnClickListener { runJobAction("mosaic") }
        btnVolume.setOnClickListener { runJobAction("volume") }
        btnProcess.setOnClickListener { runJobAction("process") }
        // onResume also calls refresh, so a fresh start fetches the list twice.
        refresh()
    }

    private fun refresh() {
        // With no session no request is sent, and the rows from any earlier load stay on screen.
        val session = AccountStore.session(this)
        if (session == null) {
            status.text = "Sign in to see stockpile jobs for this account."
            return
        }
        scope.launch {
            try {
                val root = withContext(Dispatchers.IO) {
                    MissionSyncApi.listStockpileJobs(this@StockpileActivity)
                }
                // A missing "jobs" array gives an empty list, and entries that are not objects are
                // skipped.
                val arr = root.optJSONArray("jobs")
                jobs = buildList {
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            arr.optJSONObject(i)?.let { add(it) }
                        }
                    }
                }
                render()
                // The top bar shows the first active job, else the selected job if it has a
                // processing object, else the first job with any processing object. For example,
                // with A done and B selected but failed, B is shown; if no job has processing, the
                // bar is hidden.
                val activeJob = jobs.firstOrNull { isActiveStage(it.optJSONObject("processing")) }
                    ?: jobs.firstOrNull {
                        it.optJSONObject("processing") != null &&
                            it.optString("id") == selectedId
                    }
                    ?: jobs.firstOrNull { it.optJSONObject("processing") != null }
                bindTopBar(activeJob?.optJSONObject("processing"))
                // This runs after jobs has been replaced, because maybePoll decides from the new
                // list.
                maybePoll()
                when {
                    jobs.isEmpty() ->
                        status.text = "No stockpile jobs yet. Plan one on the website Stockpile Counting tab, or save a stockpile mission to this account."
                    activeJob != null && isActiveStage(activeJob.optJSONObject("processing")) -> {
                        val proc = activeJob.optJSONObject("processing")
                        status.text =
                            "Survey processing: ${stageLabel(proc)} ${stagePct(proc)}%"
                    }
                    else ->
                        status.text =
                            "Select a job, fly the plan, then upload at least 30 photos (capped for your account). " +
                            "Piles you tap on the website stay in sync here."
                }
            } catch (e: Exception) {
                // On any failure the previous jobs and rows are left unchanged, and only the
                // status text changes.
                status.text = e.message ?: "Could not load stockpile jobs."
            }
        }
    }

    /**
     * The label is taken from stage_label, else stage, else status. Known lowercase codes and
     * title-case names map to display text, so "building_map" and "Building map" both become
     * "Making map". Unknown values pass through unchanged, and all-blank fields give "".
     */
    private fun stageLabel(proc: JSONObject?): String {
        if (proc == null) return ""
        val stage = proc.optString("stage_label").ifBlank {
            proc.optString("stage").ifBlank { proc.optString("status") }
        }
        return when (stage) {
            "queued" -> "Queued"
            "uploading" -> "Uploading"
            "processing" -> "Processing"
            "building_map" -> "Making map"
            "making_map" -> "Making map"
            "matching_photos" -> "Matching photos"
            "building_surface" -> "Building 3D surface"
            "computing_volume" -> "Computing volume"
            "done" -> "Done"
            "failed" -> "Failed"
            "Queued" -> "Queued"
            "Uploading" -> "Uploading"
            "Processing" -> "Processing"
            "Making map" -> "Making map"
            "Building map" -> "Making map"
            "Matching photos" -> "Matching photos"
            "Building 3D surface" -> "Building 3D surface"
            "Computing volume" -> "Computing volume"
            "Done" -> "Done"
            "Failed" -> "Failed"
            else -> stage
        }
    }

    /**
     * For example, 3725 s gives h=1, m=2 and "1h 02m"; 125 s gives "2 min" with the seconds
     * dropped; 45 s gives "45s". Zero or less gives "", so callers leave out the separator.
     */
    private fun formatElapsed(sec: Int): String {
        if (sec <= 0) return ""
        val h = sec / 3600
        val m = (sec % 3600) / 60
        val s = sec % 60
        return when {
            h > 0 -> "${h}h ${m.toString().padStart(2, '0')}m"
            m > 0 -> "${m} min"
            else -> "${s}s"
        }
    }

    /**
     * A missing progress_pct counts as 0, and out-of-range values are clamped, so 130 becomes 100
     * and -5 becomes 0.
     */
    private fun stagePct(proc: JSONObject?): Int {
        if (proc == null) return 0
        return proc.optInt("progress_pct", 0).coerceIn(0, 100)
    }

    /**
     * stage_label is not consulted here, and the match is exact, so only the lowercase "done" and
     * "failed" count as finished. Any other non-blank stage or status counts as active.
     */
    private fun isActiveStage(proc: JSONObject?): Boolean {
        if (proc == null) return false
        val stage = proc.optString("stage").ifBlank { proc.optString("status") }
        return stage.isNotBlank() && stage !in listOf("done", "failed")
    }

    /**
     * A null argument hides the label, bar and percentage together; otherwise the text reads like
     * "40% · 2 min — <progress>".
     */
    private fun bindTopBar(proc: JSONObject?) {
        if (proc == null) {
            processStage.visibility = View.GONE
            processBar.visibility = View.GONE
            processPct.visibility = View.GONE
            return
        }
        val label = stageLabel(proc)
        val pct = stagePct(proc)
        val progress = proc.optString("progress")
        val elapsed = proc.optInt("elapsed_sec", 0)
        // The " · " separator is added only when formatElapsed returned text.
        val elapsedLabel = formatElapsed(elapsed).let { if (it.isNotBlank()) " · $it" else "" }
        processStage.visibility = View.VISIBLE
        processBar.visibility = View.VISIBLE
        processPct.visibility = View.VISIBLE
        processStage.text = label
        processBar.progress = pct
        processPct.text = if (progress.isNotBlank()) {
            "$pct%$elapsedLabel — $progress"
        } else {
            "$pct%$elapsedLabel"
        }
    }

    /**
     * A new loop starts only when some job is active and no loop is already running, so repeated
     * refreshes do not stack loops.
     */
    private fun maybePoll() {
        if (jobs.isEmpty()) return
        val active = jobs.any { isActiveStage(it.optJSONObject("processing")) }
        if (!active) return
        if (pollJob?.isActive == true) return
        startPolling()
    }

    /**
     * All rows are rebuilt from scratch after each fetch and after each tap, which is how the
     * selection marker moves.
     */
    private fun render() {
        list.removeAllViews()
        jobs.forEach { job ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(ContextCompat.getColor(this@StockpileActivity, R.color.panel))
                setPadding(28, 28, 28, 28)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = 16 }
            }
            val title = TextView(this).apply {
                val name = job.optString("name", "Stockpile job")
                val id = job.optString("id")
                // The bullet prefix marks the row whose id matches selectedId.
                text = if (id == selectedId) "● $name" else name
                setTextColor(ContextCompat.getColor(this@StockpileActivity, R.color.text))
                textSize = 16f
                setTypeface(typeface, Typeface.BOLD)
            }
            val proc = job.optJSONObject("processing")
            val meta = TextView(this).apply {
                // The pile count is the length of the "piles" array, or 0 when the array is
                // absent.
                val piles = job.optJSONArray("piles")?.length() ?: 0
                val procLine = if (proc != null) {
                    val label = stageLabel(proc)
                    val pct = stagePct(proc)
                    val progress = proc.optString("progress")
                    val elapsed = formatElapsed(proc.optInt("elapsed_sec", 0))
                    val elapsedLabel = if (elapsed.isNotBlank()) " · $elapsed" else ""
                    "\nSurvey processing: $label $pct%$elapsedLabel" +
                        if (progress.isNotBlank()) " — $progress" else ""
                } else ""
                // The first line shows the job's step, photo count and pile count; the second
                // shows the job's own progress text followed by the processing line, if there is
                // one.
                text =
                    "Step ${job.optString("step")} · ${job.optInt("photo_count")} photos · $piles piles" +
                        "\n${job.optString("progress")}$procLine"
                setTextColor(ContextCompat.getColor(this@StockpileActivity, R.color.muted))
                setPadding(0, 8, 0, 0)
            }
            row.addView(title)
            row.addView(meta)
            if (proc != null) {
                val bar = ProgressBar(this@StockpileActivity, null, android.R.attr.progressBarStyleHorizontal).apply {
                    max = 100
                    progress = stagePct(proc)
                    setPadding(0, 12, 0, 0)
                }
                row.addView(bar)
            }
            // Only entries with ok=true are listed. fill_m3 is multiplied by 1.30795, so 10 m³
            // shows as 13.1 yd³. If the array exists but no entry is ok, an empty text view is
            // still added.
            val volumes = job.optJSONObject("volumes")?.optJSONArray("piles")
            if (volumes != null) {
                val volText = TextView(this@StockpileActivity).apply {
                    text = buildList {
                        for (i in 0 until volumes.length()) {
                            val v = volumes.optJSONObject(i) ?: continue
                            if (v.optBoolean("ok", false)) {
                                // cubic metres to cubic yards
                                val yd = v.optDouble("fill_m3") * 1.30795
                                add("${v.optString("name")}: ${"%.1f".format(yd)} yd³")
                            }
                        }
                    }.joinToString("\n")
                    setTextColor(ContextCompat.getColor(this@StockpileActivity, R.color.ok))
                    setPadding(0, 8, 0, 0)
                }
                row.addView(volText)
            }
            // Nothing in this class disables the four buttons again after they are enabled here.
            row.setOnClickListener {
                selectedId = job.optString("id")
                btnUpload.isEnabled = true
                btnMosaic.isEnabled = true
                btnVolume.isEnabled = true
                btnProcess.isEnabled = true
                render()
            }
            list.addView(row)
        }
    }

    /**
     * Each uri is read fully into memory on IO. An unreadable uri yields an empty array and is
     * filtered out. Names keep their original index, so skipping the second of three photos sends
     * photo-0 and photo-2.
     */
    private fun upload(uris: List<Uri>) {
        val id = selectedId ?: return
        scope.launch {
            try {
                status.text = "Uploading ${uris.size} photos…"
                val files = withContext(Dispatchers.IO) {
                    uris.mapIndexed { i, uri ->
                        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
                        "photo-$i.jpg" to bytes
                    }.filter { it.second.isNotEmpty() }
                }
                val result = withContext(Dispatchers.IO) {
                    MissionSyncApi.uploadStockpilePhotos(this@StockpileActivity, id, files)
                }
                // The server's "progress" text is shown if present, and refresh then reloads the
                // photo counts.
                status.text = result.optString("progress", "Photos uploaded.")
                refresh()
            } catch (e: Exception) {
                status.text = e.message ?: "Could not upload those photos."
            }
        }
    }

    /**
     * Any existing loop is cancelled first, so only one runs. Each round waits 12 s and calls
     * refresh, which launches its own coroutine and returns at once. The stillActive check
     * therefore reads jobs as they were before that fetch finishes.
     */
    private fun startPolling() {
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive) {
                delay(12_000)
                refresh()
                val stillActive = jobs.any { isActiveStage(it.optJSONObject("processing")) }
                if (!stillActive) break
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onDestroy() {
        // The polling loop, and any refresh, upload or job action still running, stop here.
        pollJob?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Any kind other than "mosaic" or "process" is treated as a volume computation, both for the
     * status text and for the API call.
     */
    private fun runJobAction(kind: String) {
        val id = selectedId ?: return
        scope.launch {
            try {
                status.text = when (kind) {
                    "mosaic" -> "Building the preview mosaic…"
                    "process" -> "Starting survey-quality processing…"
                    else -> "Computing volumes…"
                }
                val result = withContext(Dispatchers.IO) {
                    when (kind) {
                        "mosaic" -> MissionSyncApi.buildStockpileMosaic(this@StockpileActivity, id)
                        "process" -> MissionSyncApi.processStockpileJob(this@StockpileActivity, id)
                        else -> MissionSyncApi.computeStockpileVolume(this@StockpileActivity, id)
                    }
                }
                // The status prefers processing.progress, then the top-level "progress", then
                // "Done.".
                val proc = result.optJSONObject("processing")
                val procProgress = proc?.optString("progress")
                status.text = if (procProgress.isNullOrBlank()) {
                    result.optString("progress", "Done.")
                } else {
                    procProgress
                }
                refresh()
                // Polling starts, replacing any running loop, even before the refresh above has
                // returned, so a newly started processing run is tracked.
                if (kind == "process") startPolling()
            } catch (e: Exception) {
                status.text = e.message ?: "Could not finish that step."
            }
        }
    }
}
