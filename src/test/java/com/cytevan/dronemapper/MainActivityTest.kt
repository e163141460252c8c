/*
 * These tests start MainActivity from the manifest's launch intent and check the home screen
 * against the test server. They cover the first DJI and account labels, a repeated SDK
 * registration after a refusal, mission import through a simulated document picker, and sign-out
 * revoking the token on the server. The import helper answers the picker with a registered content
 * URI so that MainActivity's real import path runs.
 */
package com.cytevan.dronemapper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.cytevan.dronemapper.TestSupport.app
import com.cytevan.dronemapper.TestSupport.click
import com.cytevan.dronemapper.TestSupport.text
import com.cytevan.dronemapper.TestSupport.waitFor
import com.cytevan.dronemapper.account.AccountApi
import com.cytevan.dronemapper.account.AccountStore
import com.cytevan.dronemapper.dji.DjiKit
import com.cytevan.dronemapper.sync.MissionSyncStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** The launcher activity the manifest names, started the way the system starts the app. */
    private fun startApp(): MainActivity {
        // Using the launch intent confirms that the manifest names MainActivity as the launcher.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        // Read only for the side effect of initialising it before the activity starts talking to
        // the server.
        TestSupport.api
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun visible(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun startsShowingTheRefusedRegistrationAndNoAccount() {
        // Resetting DjiKit state keeps an earlier test's SDK state from showing on this screen.
        DjiKit.publish(DjiKit.State())
        val home = startApp()
        waitFor("the account") { text(home, R.id.accountStatus).isNotEmpty() }
        assertTrue(text(home, R.id.sdkStatus), text(home, R.id.sdkStatus).startsWith("DJI registration failed: App registration refused"))
        assertEquals("Aircraft: not connected", text(home, R.id.productStatus))
        assertEquals("Not signed in.", text(home, R.id.accountStatus))
        assertTrue(visible(home, R.id.btnLogin) && !visible(home, R.id.btnLogout) && !visible(home, R.id.btnAccountSettings))

        // A refusal leaves registration open to another attempt.
        val states = mutableListOf<DjiKit.Registration>()
        val recorder = DjiKit.Listener { states += it.registration }
        DjiKit.addListener(recorder)
        DroneMapperApp.startSdk(app)
        DjiKit.removeListener(recorder)
        // Calling startSdk again after a refusal passes through Registering and ends in Failed
        // again, so a refusal does not block retries.
        assertEquals(listOf(DjiKit.Registration.Failed, DjiKit.Registration.Registering, DjiKit.Registration.Failed), states)
    }

    private fun import(home: MainActivity, name: String, content: String) {
        click(home, R.id.btnImport)
        val picker = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Clears the picker's launch from the started-activity list, so later checks only see what
        // the import itself starts.
        shadowOf(home).nextStartedActivity
        val uri = Uri.parse("content://test.files/$name")
        // MainActivity.import reads this stream through contentResolver.openInputStream.
        shadowOf(home.contentResolver).registerInputStream(uri, ByteArrayInputStream(content.toByteArray()))
        // Delivering the result runs MainActivity's openMission callback with this URI.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun importOpensThePreviewAndRefusesOtherFiles() {
        val home = startApp()
        import(home, "notes.json", """{"format": "something-else"}""")
        // The toast text is the parser's own exception message; the later assertions show that
        // nothing was cached or started.
        waitFor("the parser's message") { ShadowToast.getTextOfLatestToast() == "Not a drone-mapper mission file." }
        assertNull(MissionCache.load(app))
        assertNull(shadowOf(home).nextStartedActivity)

        import(home, "field.json", TestSupport.missionJson)
        waitFor("the preview") { shadowOf(home).peekNextStartedActivity() != null }
        val preview = Robolectric.buildActivity(MissionPreviewActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertTrue(text(preview, R.id.summary).startsWith("Test field\n"))
        // Signed out, the upload waits in the queue.
        assertEquals("mission", MissionSyncStore(app).queue().single().getString("type"))
        // Now that a mission is cached, Open last starts the preview instead of showing the toast.
        click(home, R.id.btnOpenLast)
        assertEquals(MissionPreviewActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun signOutEndsTheSession() {
        val name = TestSupport.signUp()
        // The token is kept before sign-out so the test can later check that the server revoked
        // it.
        val token = AccountStore.session(app)!!.token
        val home = startApp()
        waitFor("the account") { text(home, R.id.accountStatus) == "Signed in as $name" }
        // A newly signed-up account on the test server has the photo mosaic disabled.
        assertEquals("Photo mosaic: not enabled for this account.", text(home, R.id.mosaicStatus))
        assertTrue(visible(home, R.id.btnLogout) && visible(home, R.id.btnAccountSettings) && !visible(home, R.id.btnLogin))
        click(home, R.id.btnLogout)
        waitFor("sign-out") { text(home, R.id.accountStatus) == "Not signed in." }
        assertNull(AccountStore.session(app))
        // The server revoked the token too.
        AccountStore.save(app, token, name, isAdmin = false, mosaicEnabled = false)
        assertNull(AccountApi.me(app))
    }
}
