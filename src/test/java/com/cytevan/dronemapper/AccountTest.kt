/*
 * Robolectric tests drive LoginActivity and SettingsActivity through the TestSupport helpers
 * against a real account server. They cover sign-up validation and sign-in, changing the password,
 * deleting the account, and how AccountApi.me treats an unreachable server compared with a
 * rejected token. Each outcome is checked both on screen and through AccountStore or AccountApi
 * directly.
 */
package com.cytevan.dronemapper

import android.app.Activity
import android.content.DialogInterface
import com.cytevan.dronemapper.TestSupport.PASSWORD
import com.cytevan.dronemapper.TestSupport.app
import com.cytevan.dronemapper.TestSupport.click
import com.cytevan.dronemapper.TestSupport.launch
import com.cytevan.dronemapper.TestSupport.text
import com.cytevan.dronemapper.TestSupport.type
import com.cytevan.dronemapper.TestSupport.waitFor
import com.cytevan.dronemapper.account.AccountApi
import com.cytevan.dronemapper.account.AccountApiException
import com.cytevan.dronemapper.account.AccountStore
import com.cytevan.dronemapper.tutorial.TutorialStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The login and settings screens share the username and password field ids, so one helper
     * serves both the sign-up and sign-in buttons.
     */
    private fun submit(activity: Activity, button: Int, user: String, pass: String) {
        type(activity, R.id.username, user)
        type(activity, R.id.password, pass)
        click(activity, button)
    }

    @Test
    fun signUpThenSignIn() {
        val signup = launch(LoginActivity::class.java).get()
        // An empty username is reported before the length check. "short" has 5 characters, below
        // the 10-character minimum, which produces the second message.
        submit(signup, R.id.btnSignup, "", PASSWORD)
        assertEquals("Enter a username and password.", text(signup, R.id.error))
        submit(signup, R.id.btnSignup, "ada", "short")
        assertEquals("Password must be at least 10 characters.", text(signup, R.id.error))
        // The nanoTime suffix keeps the username unique on a server that other tests and runs also
        // use.
        val name = "ada${System.nanoTime()}"
        submit(signup, R.id.btnSignup, name, PASSWORD)
        // Sign-up finishes asynchronously; finishing with RESULT_OK is what MainActivity's login
        // callback reacts to.
        waitFor("sign-up") { signup.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(signup).resultCode)
        assertEquals(name, AccountStore.session(app)?.username)
        // A fresh sign-up leaves onboarding pending, which TutorialStore later weighs when
        // deciding whether to auto-start the tour.
        assertEquals(true, TutorialStore(app).pendingOnboarding())

        // Only the local session is cleared; the server account stays, so the same name can sign
        // in again.
        AccountStore.clear(app)
        val login = launch(LoginActivity::class.java).get()
        submit(login, R.id.btnLogin, name, "not the password")
        waitFor("the refusal") { text(login, R.id.error) == "Wrong username or password." }
        submit(login, R.id.btnLogin, name, PASSWORD)
        waitFor("sign-in") { login.isFinishing }
        assertEquals(name, AccountStore.session(app)?.username)
    }

    @Test
    fun changePasswordRetiresTheOldOne() {
        val name = TestSupport.signUp()
        val settings = launch(SettingsActivity::class.java).get()
        type(settings, R.id.currentPassword, PASSWORD)
        type(settings, R.id.newPassword, "a much newer passphrase")
        click(settings, R.id.btnChangePassword)
        waitFor("the change") { text(settings, R.id.ok) == "Password updated." }
        // The old password must now be refused by the server, not just by the screen.
        assertThrows(AccountApiException::class.java) { AccountApi.login(app, name, PASSWORD) }
        assertEquals(name, AccountApi.login(app, name, "a much newer passphrase").username)
    }

    @Test
    fun deleteAccountEndsTheSessionForGood() {
        val name = TestSupport.signUp()
        val settings = launch(SettingsActivity::class.java).get()
        type(settings, R.id.deletePassword, PASSWORD)
        // Deletion asks for confirmation first; the test presses the dialog's positive button.
        click(settings, R.id.btnDeleteAccount)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the deletion") { settings.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        assertNull(AccountStore.session(app))
        // A deleted account fails sign-in with the same message as a wrong password.
        val refused = assertThrows(AccountApiException::class.java) { AccountApi.login(app, name, PASSWORD) }
        assertEquals("Wrong username or password.", refused.message)
    }

    @Test
    fun meSignsOutOnlyOnA401() {
        val name = TestSupport.signUp()
        val base = System.getProperty(AccountApi.BASE_PROPERTY)
        try {
            // Nothing listens on the discard port: offline keeps the last known account.
            System.setProperty(AccountApi.BASE_PROPERTY, "http://127.0.0.1:9/api")
            // With the server unreachable, me still returns the stored user and keeps the session.
            assertEquals(name, AccountApi.me(app)?.username)
            assertNotNull(AccountStore.session(app))
        } finally {
            // Restored in finally so a failed assertion cannot leave later code pointed at the
            // dead port.
            System.setProperty(AccountApi.BASE_PROPERTY, base)
        }
        // A token the server does not recognise makes me return null and clear the stored session.
        AccountStore.save(app, "unknown-token", name, isAdmin = false, mosaicEnabled = true)
        assertNull(AccountApi.me(app))
        assertNull(AccountStore.session(app))
    }
}
