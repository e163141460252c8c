/*
 * Exercises the stockpile jobs screen against the API. Each test signs up a new account, saves a
 * mission with two piles under the job id "yard", may upload photos, then opens StockpileActivity
 * and waits for its list. Tests pick the first row, press one of the job actions and wait on the
 * row's text or the status line as background results reach the main looper. The survey test also
 * moves the looper's clock forward to drive the screen's delayed polling, and displayRules calls
 * private formatting methods by reflection.
 */
package com.cytevan.dronemapper.stockpile

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.cytevan.dronemapper.R
import com.cytevan.dronemapper.TestSupport
import com.cytevan.dronemapper.TestSupport.app
import com.cytevan.dronemapper.TestSupport.click
import com.cytevan.dronemapper.TestSupport.launch
import com.cytevan.dronemapper.TestSupport.text
import com.cytevan.dronemapper.TestSupport.waitFor
import com.cytevan.dronemapper.sync.MissionSyncApi
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayInputStream
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StockpileTest {
    /**
     * The four job actions, which stay disabled until a job is picked.
     */
    private val actions = listOf(R.id.btnUploadPhotos, R.id.btnBuildMosaic, R.id.btnComputeVolume, R.id.btnProcessSurvey)

    /** A stockpile mission saved to a new account makes its job; returns the job id. */
    private fun jobWithPhotos(photos: Int): String {
        TestSupport.signUp()
        val piles = JSONArray()
            .put(JSONObject().put("name", "Sand").put("radius_m", 5.0).put("height_m", 3.0))
            .put(JSONObject().put("name", "Gravel").put("radius_m", 2.0).put("height_m", 1.5))
        val mission = JSONObject(TestSupport.missionJson).put("name", "Yard").put("stockpile", JSONObject().put("piles", piles))
        MissionSyncApi.saveMission(app, mission, "yard", null)
        // The photo count sets the step the job reaches: 0 leaves it at fly, and 30 is enough for
        // a mosaic.
        if (photos > 0) MissionSyncApi.uploadStockpilePhotos(app, "yard", List(photos) { "p$it.jpg" to byteArrayOf(1, 2, 3) })
        return "yard"
    }

    private fun rowTexts(activity: Activity): List<String> {
        // Reads the first job row: index 0 is its name, index 1 the step and progress text, and
        // the last holds the volumes once they are computed.
        val row = activity.findViewById<LinearLayout>(R.id.stockpileList).getChildAt(0) as ViewGroup
        return (0 until row.childCount).mapNotNull { (row.getChildAt(it) as? TextView)?.text?.toString() }
    }

    private fun pick(activity: Activity) {
        activity.findViewById<LinearLayout>(R.id.stockpileList).getChildAt(0).performClick()
    }

    /**
     * Kept so a test can close the screen while a step is still running.
     */
    private var screen: ActivityController<StockpileActivity>? = null

    private fun launchSignedIn(): StockpileActivity {
        val activity = launch(StockpileActivity::class.java).also { screen = it }.get()
        waitFor("the jobs") { activity.findViewById<LinearLayout>(R.id.stockpileList).childCount > 0 }
        return activity
    }

    @Test
    fun listAndPickAJob() {
        // Launched before any sign-up and never waited on, this screen shows only the sign-in
        // prompt.
        val signedOut = launch(StockpileActivity::class.java).get()
        assertEquals("Sign in to see stockpile jobs for this account.", text(signedOut, R.id.stockpileStatus))

        jobWithPhotos(0)
        val activity = launchSignedIn()
        assertEquals("Yard", rowTexts(activity)[0])
        // A saved mission with no photos starts at the fly step and counts both piles.
        assertTrue(rowTexts(activity)[1], rowTexts(activity)[1].startsWith("Step fly · 0 photos · 2 piles\n"))
        assertTrue(actions.none { activity.findViewById<android.view.View>(it).isEnabled })
        pick(activity)
        // Picking marks the row with a bullet and enables every action.
        assertEquals("● Yard", rowTexts(activity)[0])
        assertTrue(actions.all { activity.findViewById<android.view.View>(it).isEnabled })
    }

    @Test
    fun uploadPhotosFromThePicker() {
        jobWithPhotos(0)
        val activity = launchSignedIn()
        pick(activity)
        click(activity, R.id.btnUploadPhotos)
        // Upload opens the system document picker and waits for its result.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val uris = List(12) { Uri.parse("content://test.photos/$it.jpg") }
        // Each URI gets a readable stream so the screen can copy all twelve files.
        uris.forEach { uri -> shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(-1, -40, 9))) }
        // A multi-select result comes back as ClipData with one item per file, not as a single
        // data URI.
        val clip = ClipData.newRawUri("photos", uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // The job's row carries the server's progress text.
        waitFor("the upload") { rowTexts(activity)[1].startsWith("Step upload · 12 photos · 2 piles\n12 photos uploaded; 18 more needed") }

        click(activity, R.id.btnBuildMosaic)
        // A mosaic needs 30 photos, so 12 falls short; this matches the "18 more" from 30 − 12.
        waitFor("the refusal") { text(activity, R.id.stockpileStatus) == "A mosaic needs at least 30 photos; this job has 12." }
    }

    @Test
    fun buildMosaicThenVolumesInCubicYards() {
        jobWithPhotos(30)
        val activity = launchSignedIn()
        pick(activity)
        click(activity, R.id.btnBuildMosaic)
        // With 30 photos uploaded the mosaic builds, and the step then moves to volume.
        waitFor("the mosaic") { rowTexts(activity)[1].startsWith("Step volume") }
        // At about 1.308 yd³ per m³, 78.5 m³ becomes 102.7 yd³ and 6.3 m³ becomes 8.2 yd³.
        click(activity, R.id.btnComputeVolume)
        // Cones: pi 5² 3 / 3 = 78.5 m³ and pi 2² 1.5 / 3 = 6.3 m³.
        waitFor("the volumes") { rowTexts(activity).last() == "Sand: 102.7 yd³\nGravel: 8.2 yd³" }

        // A step still running when the screen is left stops there: neither its answer nor the
        // list it then reloads reaches the screen.
        val listed = text(activity, R.id.stockpileStatus)
        // Starts another volume step, lets the click's handler run, then destroys the screen while
        // the step is still running.
        click(activity, R.id.btnComputeVolume)
        ShadowLooper.idleMainLooper()
        screen!!.pause().stop().destroy()
        // The sleep lets the background step finish and the idle delivers anything it posts. The
        // status captured before the click must not come back.
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        assertNotEquals(listed, text(activity, R.id.stockpileStatus))
    }

    @Test
    fun surveyProcessingIsPolledUntilDone() {
        jobWithPhotos(30)
        val activity = launchSignedIn()
        pick(activity)
        // Processing is polled through delayed posts: sleeping lets the server move on a stage,
        // and advancing the looper clock by 12 s fires the next poll.
        click(activity, R.id.btnProcessSurvey)
        waitFor("processing") { text(activity, R.id.stockpileStatus).startsWith("Survey processing: ") }
        val first = text(activity, R.id.processStage)
        Thread.sleep(900)
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS)
        waitFor("the next stage") { text(activity, R.id.processStage) != first }
        // The percentage text begins with digits and a percent sign.
        assertTrue(text(activity, R.id.processPct), Regex("\\d+%.*").matches(text(activity, R.id.processPct)))
        Thread.sleep(2000)
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS)
        waitFor("done") { text(activity, R.id.processStage) == "Done" }
        assertTrue(text(activity, R.id.processPct).startsWith("100%"))
        // One more round reads the finished list, then the polling stops.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS)
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        // Overwriting the status makes any further poll visible, since 36 s of looper time would
        // run it.
        activity.findViewById<TextView>(R.id.stockpileStatus).text = "quiet"
        ShadowLooper.idleMainLooper(36, TimeUnit.SECONDS)
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        assertEquals("quiet", text(activity, R.id.stockpileStatus))
    }

    @Test
    fun displayRules() {
        val activity = launch(StockpileActivity::class.java).get()
        // Calls a private method by name. Int arguments map to the primitive int parameter type
        // and all others to JSONObject, so only methods with those parameter types can be reached.
        fun <T> rule(name: String, vararg args: Any): T {
            val types = args.map { if (it is Int) Int::class.javaPrimitiveType!! else JSONObject::class.java }
            @Suppress("UNCHECKED_CAST")
            return StockpileActivity::class.java.getDeclaredMethod(name, *types.toTypedArray())
                .apply { isAccessible = true }.invoke(activity, *args) as T
        }
        // A known stage key gives its label, a stage_label wins over stage "done", and with
        // neither, the raw status is shown.
        assertEquals("Making map", rule<String>("stageLabel", JSONObject().put("stage", "building_map")))
        assertEquals("Making map", rule<String>("stageLabel", JSONObject().put("stage_label", "Building map").put("stage", "done")))
        assertEquals("Odd stage", rule<String>("stageLabel", JSONObject().put("status", "Odd stage")))
        // 3725 s is 1 h 2 min 5 s and shows as "1h 02m"; 125 s drops its seconds to "2 min"; under
        // a minute shows seconds; 0 shows nothing.
        assertEquals(listOf("1h 02m", "2 min", "45s", ""), listOf(3725, 125, 45, 0).map { rule<String>("formatElapsed", it) })
        // put with a null value leaves progress_pct absent. Values are clamped to 0–100, and a
        // missing one reads as 0.
        assertEquals(listOf(100, 0, 0), listOf(130, -5, null).map { rule<Int>("stagePct", JSONObject().put("progress_pct", it)) })
        // Of these four, only queued counts as active; done, failed and the last value do not.
        assertEquals(listOf(true, false, false, false),
            listOf("queued", "done", "failed", "").map { rule<Boolean>("isActiveStage", JSONObject().put("stage", it)) })
        // With no stage key, a "Done" label and status still leave the job active.
        assertEquals(true, rule<Boolean>("isActiveStage", JSONObject().put("stage_label", "Done").put("status", "Done")))
    }
}
