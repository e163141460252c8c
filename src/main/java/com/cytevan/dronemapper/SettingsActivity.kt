/*
 * Settings screen for a signed-in account: it shows who is signed in, opens the tutorial, and
 * wires up password change and account deletion. Each action reads its fields on the main thread
 * and calls AccountApi on the IO dispatcher inside a main-thread coroutine. It then reports the
 * outcome through show, which toggles a shared error label and success label so only one is
 * visible.
 */
package com.cytevan.dronemapper

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.cytevan.dronemapper.account.AccountApi
import com.cytevan.dronemapper.account.AccountApiException
import com.cytevan.dronemapper.account.AccountStore
import com.cytevan.dronemapper.tutorial.TutorialActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : AppCompatActivity() {

    /**
     * Main-dispatcher scope, so code after each withContext(Dispatchers.IO) call can touch views
     * directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Without a stored session the screen closes at once, and the return skips all of the view
        // setup below.
        val session = AccountStore.session(this) ?: run { finish(); return }
        val who = findViewById<TextView>(R.id.who)
        who.text = "Signed in as ${session.username}. Change your password or delete only this account and its data."

        val error = findViewById<TextView>(R.id.error)
        val ok = findViewById<TextView>(R.id.ok)
        val current = findViewById<EditText>(R.id.currentPassword)
        val newPass = findViewById<EditText>(R.id.newPassword)
        val deletePass = findViewById<EditText>(R.id.deletePassword)

        findViewById<Button>(R.id.btnTutorial).setOnClickListener {
            startActivity(Intent(this, TutorialActivity::class.java))
        }

        findViewById<Button>(R.id.btnChangePassword).setOnClickListener {
            val cur = current.text.toString()
            val nw = newPass.text.toString()
            // Checked locally, so a 9-character new password fails with no server call; the
            // current password is not checked here.
            if (nw.length < 10) { show(error, ok, "Password must be at least 10 characters.", success = false); return@setOnClickListener }
            scope.launch {
                // AccountApiException messages are shown as they are, with a fixed text when the
                // message is null; any other exception is reported as a connection failure.
                try {
                    // Field text was read before launch, so the IO block uses only the captured
                    // strings.
                    withContext(Dispatchers.IO) { AccountApi.changePassword(this@SettingsActivity, cur, nw) }
                    // Fields are cleared only on success; on failure the typed text stays for a
                    // retry.
                    current.text.clear(); newPass.text.clear()
                    show(error, ok, "Password updated.", success = true)
                } catch (e: AccountApiException) { show(error, ok, e.message ?: "Could not change password.", success = false) }
                catch (e: Exception) { show(error, ok, "Could not reach the server.", success = false) }
            }
        }

        findViewById<Button>(R.id.btnDeleteAccount).setOnClickListener {
            val pw = deletePass.text.toString()
            // An empty password is rejected before the confirmation dialog appears.
            if (pw.isEmpty()) { show(error, ok, "Type your password to confirm.", success = false); return@setOnClickListener }
            AlertDialog.Builder(this)
                .setTitle("Delete my account")
                .setMessage("This permanently removes your account and your pictures. Other accounts are not affected.")
                .setPositiveButton("Delete") { _, _ ->
                    scope.launch {
                        try {
                            withContext(Dispatchers.IO) { AccountApi.deleteAccount(this@SettingsActivity, pw) }
                            // Returns RESULT_OK to the launching activity and closes; on failure
                            // the screen stays open with the error shown.
                            setResult(Activity.RESULT_OK); finish()
                        } catch (e: AccountApiException) { show(error, ok, e.message ?: "Could not delete the account.", success = false) }
                        catch (e: Exception) { show(error, ok, "Could not reach the server.", success = false) }
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    /**
     * Success hides the error label and shows ok with the message; failure does the reverse.
     */
    private fun show(error: TextView, ok: TextView, message: String, success: Boolean) {
        if (success) { error.visibility = View.GONE; ok.visibility = View.VISIBLE; ok.text = message }
        else { ok.visibility = View.GONE; error.visibility = View.VISIBLE; error.text = message }
    }
}
