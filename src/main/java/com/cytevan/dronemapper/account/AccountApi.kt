/*
 * Wraps the account backend's JSON endpoints for sign-in, sign-up, session refresh, sign-out,
 * password change and account deletion, and keeps the outcome in AccountStore. Every call goes
 * through request, which blocks on network I/O. request builds the URL from the system property or
 * BASE, adds the stored bearer token when authed is set, and turns non-2xx replies into
 * AccountApiException carrying the status. Calls that return a session pass the reply through
 * persist, which checks the token and user before saving them. me only refreshes the flags, while
 * logout and deleteAccount clear the store.
 */
package com.cytevan.dronemapper.account

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/**
 * HTTPS client for the account API.
 */
object AccountApi {
    const val BASE = "https://accounts.example/drone-mapper/api"
    const val SIGNUP_URL = "https://accounts.example/drone-mapper/signup/"

    /** The system property that points the app at another API server (read on every request). */
    const val BASE_PROPERTY = "dronemapper.api.base"

    /**
     * Snapshot of the signed-in account; in the shown code token is always filled with the session
     * token.
     */
    data class User(
        val username: String,
        val isAdmin: Boolean,
        val mosaicEnabled: Boolean,
        val token: String? = null,
    )

    /** Sign in, persist the session token, and return the current user record. */
    fun login(ctx: Context, username: String, password: String): User {
        val payload = JSONObject().put("username", username).put("password", password)
        /**
         * Sent unauthenticated because no session exists yet; persist fails unless the reply holds
         * a usable token.
         */
        return persist(ctx, request(ctx, "POST", "/auth/login", payload, authed = false))
    }

    /**
     * Create an account. The request carries an empty hidden "website" field.
     */
    fun signup(ctx: Context, username: String, password: String): User {
        val payload = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("website", "")
        return persist(ctx, request(ctx, "POST", "/auth/signup", payload, authed = false))
    }

    /** Refresh the current user and mosaic entitlement from the signed-in backend session. */
    fun me(ctx: Context): User? {
        val session = AccountStore.session(ctx) ?: return null
        return try {
            val result = request(ctx, "GET", "/auth/me", null, authed = true)
            // A 2xx reply with authenticated false means the server no longer knows the session,
            // so the local copy is wiped too.
            if (!result.optBoolean("authenticated", false)) {
                AccountStore.clear(ctx)
                null
            } else {
                val user = result.optJSONObject("user")
                    ?: throw AccountApiException("The server did not return a user record.")
                // The token is taken from the local session because this reply is not expected to
                // carry one; only the flags are stored, not the username.
                parseUser(user, session.token).also {
                    AccountStore.updateFlags(ctx, it.isAdmin, it.mosaicEnabled)
                }
            }
        } catch (e: AccountApiException) {
            // A 401 means the token is rejected, so the session is dropped locally as well.
            if (e.code == 401) {
                AccountStore.clear(ctx)
                null
            } else {
                // Offline or temporarily unavailable: retain the last known local capabilities.
                User(session.username, session.isAdmin, session.mosaicEnabled, session.token)
            }
        } catch (_: Exception) {
            // Catches non-IOException failures as well; any error other than a 401 keeps the last
            // known session.
            User(session.username, session.isAdmin, session.mosaicEnabled, session.token)
        }
    }

    /** Revoke the server token best-effort, then clear the local session. */
    fun logout(ctx: Context) {
        try {
            request(ctx, "POST", "/auth/logout", JSONObject(), authed = true)
        } catch (_: Exception) {
            // Local sign-out must still complete if the network or server is unavailable.
        } finally {
            // Runs whether the request succeeds, fails with a 401, or throws anything else.
            AccountStore.clear(ctx)
        }
    }

    fun changePassword(ctx: Context, current: String, newPassword: String): User {
        val payload = JSONObject()
            .put("current_password", current)
            .put("new_password", newPassword)
        // If the reply omits a token, persist keeps the stored one.
        return persist(ctx, request(ctx, "POST", "/auth/password", payload, authed = true))
    }

    fun deleteAccount(ctx: Context, password: String) {
        request(ctx, "POST", "/auth/delete", JSONObject().put("password", password), authed = true)
        // Reached only if the request succeeds; a rejected password propagates and leaves the
        // session in place.
        AccountStore.clear(ctx)
    }

    private fun persist(ctx: Context, result: JSONObject): User {
        val userJson = result.optJSONObject("user")
            ?: throw AccountApiException("The server did not return a user record.")
        val current = AccountStore.session(ctx)
        // Falls back to the stored token, so a reply without "token" and a stored "abc" yields
        // "abc"; with no stored session it falls back to "" and throws. A JSON null can arrive as
        // the text "null", so that is rejected like an empty token.
        val token = result.optString("token", current?.token ?: "").trim()
        if (token.isEmpty() || token.equals("null", ignoreCase = true)) {
            throw AccountApiException("The server did not return a session.")
        }
        return parseUser(userJson, token).also {
            AccountStore.save(ctx, token, it.username, it.isAdmin, it.mosaicEnabled)
        }
    }

    private fun parseUser(user: JSONObject, token: String): User {
        val username = user.optString("username", "").trim()
        // Same "null" check as the token; missing flags default to false.
        if (username.isEmpty() || username.equals("null", ignoreCase = true)) {
            throw AccountApiException("The server did not return a username.")
        }
        return User(
            username = username,
            isAdmin = user.optBoolean("is_admin", false),
            mosaicEnabled = user.optBoolean("mosaic_enabled", false),
            token = token,
        )
    }

    internal fun request(
        ctx: Context,
        method: String,
        path: String,
        json: JSONObject?,
        authed: Boolean,
        // A ready-made body and its content type, sent in place of [json] (multipart uploads).
        rawBody: Pair<String, ByteArray>? = null,
    ): JSONObject {
        // The base is read on each request, and path is appended as-is, so it must begin with a
        // slash.
        val conn = URL(System.getProperty(BASE_PROPERTY, BASE) + path).openConnection() as HttpURLConnection
        try {
            conn.apply {
                connectTimeout = 15000
                readTimeout = 20000
                requestMethod = method
                doInput = true
                setRequestProperty("Accept", "application/json")
            }
            if (authed) {
                val session = AccountStore.session(ctx)
                    ?: throw AccountApiException("Sign in required.", 401)
                conn.setRequestProperty("Authorization", "Bearer ${session.token}")
            }
            // rawBody takes precedence over json; the pair is content type to bytes.
            val body = rawBody ?: json?.let { "application/json; charset=utf-8" to it.toString().toByteArray(StandardCharsets.UTF_8) }
            // GET never sends a body even when one is supplied.
            if (body != null && method != "GET") {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", body.first)
                conn.outputStream.use { it.write(body.second) }
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // errorStream can be null, which leaves raw empty.
            val raw = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            val parsed = if (raw.isBlank()) JSONObject()
            else try { JSONObject(raw) } catch (_: Exception) { JSONObject().put("detail", raw) }
            if (code !in 200..299) {
                val detail = parsed.opt("detail")
                // For example, {"detail":["x"]} yields the array's text, and a missing or blank
                // detail yields "Request failed (500)" for a 500.
                val msg = when (detail) {
                    is String -> detail
                    null -> "Request failed ($code)"
                    else -> detail.toString()
                }.ifBlank { "Request failed ($code)" }
                throw AccountApiException(msg, code)
            }
            return parsed
        } finally {
            // Runs on both the success and the throwing paths.
            conn.disconnect()
        }
    }
}
