/*
 * Collects a username and password, checks them locally, then calls AccountApi to log in or sign
 * up off the main thread and finishes with RESULT_OK on success. Both buttons go through one
 * submit path that differs only by the signup flag. Both buttons are disabled while a request runs
 * and re-enabled in the finally block, whether it succeeds or fails. Requests run in a scope owned
 * by the activity, which is cancelled in onDestroy.
 */
package com.cytevan.dronemapper

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cytevan.dronemapper.account.AccountApi
import com.cytevan.dronemapper.account.AccountApiException
import com.cytevan.dronemapper.tutorial.TutorialStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Username/password login and new-account signup. */
class LoginActivity : AppCompatActivity() {

    /**
     * The Main dispatcher keeps the code after withContext on the UI thread. The Job lets
     * onDestroy cancel an in-flight request.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val username = findViewById<EditText>(R.id.username)
        val password = findViewById<EditText>(R.id.password)
        val error = findViewById<TextView>(R.id.error)
        val btnLogin = findViewById<Button>(R.id.btnLogin)
        val btnSignup = findViewById<Button>(R.id.btnSignup)

        btnLogin.setOnClickListener { submit(username, password, error, btnLogin, btnSignup, signup = false) }
        btnSignup.setOnClickListener { submit(username, password, error, btnLogin, btnSignup, signup = true) }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun submit(
        usernameField: EditText,
        passwordField: EditText,
        error: TextView,
        btnLogin: Button,
        btnSignup: Button,
        signup: Boolean,
    ) {
        // Only the username is trimmed. Spaces in the password are sent as typed and count toward
        // its length.
        val user = usernameField.text.toString().trim()
        val pass = passwordField.text.toString()

        if (user.isEmpty() || pass.isEmpty()) {
            error.visibility = View.VISIBLE
            error.text = "Enter a username and password."
            return
        }
        // The 10-character minimum applies only to signup. Login passes any non-empty password,
        // such as a 6-character one, straight to AccountApi.login.
        if (signup && pass.length < 10) {
            error.visibility = View.VISIBLE
            error.text = "Password must be at least 10 characters."
            return
        }
        error.visibility = View.GONE
        btnLogin.isEnabled = false
        btnSignup.isEnabled = false

        scope.launch {
            try {
                // Any exception thrown on IO comes back out of withContext into the catches below.
                // So setResult and finish run only when the account call returned normally.
                withContext(Dispatchers.IO) {
                    if (signup) {
                        AccountApi.signup(this@LoginActivity, user, pass)
                        // New account — flag the guided walkthrough as pending.
                        TutorialStore(this@LoginActivity).setPendingOnboarding(true)
                    } else {
                        AccountApi.login(this@LoginActivity, user, pass)
                    }
                }
                setResult(RESULT_OK)
                finish()
            } catch (e: AccountApiException) {
                error.visibility = View.VISIBLE
                error.text = e.message ?: "Could not sign in."
            } catch (e: Exception) {
                error.visibility = View.VISIBLE
                error.text = "Could not reach the server. Check your connection."
            } finally {
                btnLogin.isEnabled = true
                btnSignup.isEnabled = true
            }
        }
    }
}
