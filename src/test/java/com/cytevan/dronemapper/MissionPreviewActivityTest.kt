package com.cytevan.dronemapper

import android.widget.TextView
import com.cytevan.dronemapper.mission.MissionParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MissionPreviewActivityTest {
    @Test
    fun showsTheCachedMissionsSummary() {
        MissionCache.save(TestSupport.app, TestSupport.missionJson)
        val activity = Robolectric.buildActivity(MissionPreviewActivity::class.java).setup().get()
        val summary = activity.findViewById<TextView>(R.id.summary).text.toString()
        assertEquals(MissionParser.parse(TestSupport.missionJson).summary(), summary)
        assertTrue(summary, summary.startsWith("Test field\n20 ft AGL  ·  8.9 mph\n2 lines  ·  6 photos"))
    }
}
