/*
 * Walks the in-app tour and its completion record: the Next, Back and Skip buttons, what finishing
 * or skipping writes to the account's settings on the server and to TutorialStore, and when the
 * home screen starts the tour by itself. Each test signs up through the API. The last one drives
 * the real sign-up from LoginActivity and feeds its result back to MainActivity by hand, because
 * Robolectric records the activities the screens ask for rather than starting them.
 */
package com.cytevan.dronemapper.tutorial

import android.app.Activity
import android.content.Intent
import android.widget.Button
import com.cytevan.dronemapper.LoginActivity
import com.cytevan.dronemapper.MainActivity
import com.cytevan.dronemapper.R
import com.cytevan.dronemapper.SettingsActivity
import com.cytevan.dronemapper.TestSupport
import com.cytevan.dronemapper.TestSupport.app
import com.cytevan.dronemapper.TestSupport.click
import com.cytevan.dronemapper.TestSupport.launch
import com.cytevan.dronemapper.TestSupport.text
import com.cytevan.dronemapper.TestSupport.type
import com.cytevan.dronemapper.TestSupport.waitFor
import com.cytevan.dronemapper.account.AccountStore
import com.cytevan.dronemapper.sync.MissionSyncApi
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TutorialTest {
    /**
     * The account's settings as the server holds them.
     */
    private fun settings(): JSONObject = MissionSyncApi.getSettings(app).getJSONObject("settings")

    @Test
    fun stepThroughToTheEndAndKeepCompletion() {
        TestSupport.signUp()
        // A setting saved before the tour must survive the completion write.
        MissionSyncApi.putSettings(app, JSONObject().put("units", "imperial"))
        val tour = launch(TutorialActivity::class.java).get()
        assertEquals("Step 1 of 13", text(tour, R.id.tutorialCount))
        assertEquals("Welcome to Drone Mapper", text(tour, R.id.tutorialTitle))
        assertEquals("Start the tour", text(tour, R.id.btnTutorialNext))
        assertFalse(tour.findViewById<Button>(R.id.btnTutorialBack).isEnabled)
        click(tour, R.id.btnTutorialNext)
        assertEquals("Sign in", text(tour, R.id.tutorialTitle))
        assertEquals("Next", text(tour, R.id.btnTutorialNext))
        click(tour, R.id.btnTutorialBack)
        assertEquals("Step 1 of 13", text(tour, R.id.tutorialCount))
        // From step 1, twelve presses of Next reach step 13.
        repeat(12) { click(tour, R.id.btnTutorialNext) }
        assertEquals("Step 13 of 13", text(tour, R.id.tutorialCount))
        assertEquals("Start your first mission", text(tour, R.id.btnTutorialNext))
        assertFalse(tour.isFinishing)
        // The last Next closes the tour.
        click(tour, R.id.btnTutorialNext)
        assertTrue(tour.isFinishing)

        // Completion is written in the background, so the test waits until the server has it.
        waitFor("the account's settings") { settings().has(Tutorial.SETTINGS_COMPLETED) }
        val saved = settings()
        assertEquals("imperial", saved.getString("units"))
        assertEquals(false, saved.getBoolean(Tutorial.SETTINGS_SKIPPED))
        assertTrue(saved.getDouble(Tutorial.SETTINGS_AT) > 1.7e9)
        // Completion is also kept on the phone.
        assertTrue(TutorialStore(app).localCompleted())
    }

    @Test
    fun skipEndsTheTourAsSkipped() {
        TestSupport.signUp()
        val tour = launch(TutorialActivity::class.java).get()
        click(tour, R.id.btnTutorialSkip)
        assertTrue(tour.isFinishing)
        waitFor("the account's settings") { settings().has(Tutorial.SETTINGS_SKIPPED) }
        assertEquals(true, settings().getBoolean(Tutorial.SETTINGS_SKIPPED))
        // Skipping records both skipped and completed.
        assertEquals(true, settings().getBoolean(Tutorial.SETTINGS_COMPLETED))
    }

    /**
     * Pops the next started activity, so each call checks one launch.
     */
    private fun startedTutorial(activity: Activity): Boolean =
        shadowOf(activity).nextStartedActivity?.component?.className == TutorialActivity::class.java.name

    @Test
    fun autoStartsOnceAfterSignUpAndReplaysFromButtons() {
        TestSupport.api
        val home = launch(MainActivity::class.java).get()
        click(home, R.id.btnLogin)
        // Its intent is needed later to deliver the login result back to home.
        val toLogin = shadowOf(home).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        // The requested LoginActivity is built by hand, and a unique name makes the sign-up a new
        // account.
        val login = launch(LoginActivity::class.java).get()
        type(login, R.id.username, "new${System.nanoTime()}")
        type(login, R.id.password, TestSupport.PASSWORD)
        click(login, R.id.btnSignup)
        waitFor("sign-up") { login.isFinishing }
        // Returning OK to home is what starts the first tour.
        shadowOf(home).receiveResult(toLogin.intent, Activity.RESULT_OK, Intent())
        waitFor("the tour") { shadowOf(home).peekNextStartedActivity() != null }
        assertTrue(startedTutorial(home))

        // Finished here: a new home screen does not start it again.
        TutorialStore(app).persistCompletion(skipped = false)
        TutorialStore(app).setPendingOnboarding(true)
        val again = launch(MainActivity::class.java).get()
        waitFor("the account") { text(again, R.id.accountStatus).startsWith("Signed in") }
        // The sleep and idle give any background decision time to start the tour before the test
        // asserts that none did.
        Thread.sleep(300)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertNull(shadowOf(again).nextStartedActivity)

        // Finished on another phone: only the account's settings say so.
        app.getSharedPreferences("drone_mapper_tutorial", 0).edit().clear().putBoolean("pending", true).commit()
        assertFalse(TutorialStore(app).localCompleted())
        val other = launch(MainActivity::class.java).get()
        waitFor("the account") { text(other, R.id.accountStatus).startsWith("Signed in") }
        Thread.sleep(300)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertNull(shadowOf(other).nextStartedActivity)

        // The replay buttons on the home and settings screens start the tour even after
        // completion.
        click(other, R.id.btnTutorial)
        assertTrue(startedTutorial(other))
        val settings = launch(SettingsActivity::class.java).get()
        click(settings, R.id.btnTutorial)
        assertTrue(startedTutorial(settings))
        // This class has no teardown, so the session is cleared here.
        AccountStore.clear(app)
    }
}
