/*
 * One test caches the shared test mission and opens MissionPreviewActivity. It checks that the
 * summary text matches MissionParser's own summary and that the map WebView loads the bundled
 * preview page. It also checks that the preflight button starts FlightActivity.
 */
package com.cytevan.dronemapper

import android.webkit.WebView
import com.cytevan.dronemapper.mission.MissionParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MissionPreviewActivityTest {
    @Test
    fun showsTheCachedMissionsSummaryMapAndWayOn() {
        MissionCache.save(TestSupport.app, TestSupport.missionJson)
        val activity = Robolectric.buildActivity(MissionPreviewActivity::class.java).setup().get()
        val summary = TestSupport.text(activity, R.id.summary)
        assertEquals(MissionParser.parse(TestSupport.missionJson).summary(), summary)
        // Fixes the summary layout: mission name, then height and speed, then line and photo
        // counts.
        assertTrue(summary, summary.startsWith("Test field\n20 ft AGL  ·  8.9 mph\n2 lines  ·  6 photos"))
        assertEquals("file:///android_asset/preview.html", shadowOf(activity.findViewById<WebView>(R.id.mapView)).lastLoadedUrl)
        TestSupport.click(activity, R.id.btnPreflight)
        assertEquals(FlightActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
