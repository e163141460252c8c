/*
 * Keeps the account session as four keys in a private SharedPreferences file, gives AccountApi a
 * Session to read, and offers three ways to change it. save writes all four keys, updateFlags
 * writes only the two booleans, and clear removes everything. All writes use apply, so they reach
 * disk asynchronously while later reads in the same process see them at once.
 */
package com.cytevan.dronemapper.account

import android.content.Context
import android.content.SharedPreferences

/** Persists the bearer token, username and capability flags used by [AccountApi]. */
object AccountStore {
    private const val PREFS = "drone_mapper_account"
    private const val KEY_TOKEN = "token"
    private const val KEY_USERNAME = "username"
    private const val KEY_ADMIN = "is_admin"
    private const val KEY_MOSAIC = "mosaic_enabled"

    data class Session(
        val token: String,
        val username: String,
        val isAdmin: Boolean,
        val mosaicEnabled: Boolean,
    )

    /**
     * Uses applicationContext so that any Context reaches the same file without holding an
     * activity.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun session(ctx: Context): Session? {
        val p = prefs(ctx)
        /**
         * A session needs both a token and a username; if either is missing the result is null,
         * and absent flags read as false.
         */
        val token = p.getString(KEY_TOKEN, null) ?: return null
        val username = p.getString(KEY_USERNAME, null) ?: return null
        return Session(
            token = token,
            username = username,
            isAdmin = p.getBoolean(KEY_ADMIN, false),
            mosaicEnabled = p.getBoolean(KEY_MOSAIC, false),
        )
    }

    /** Store the session returned by the server. */
    fun save(
        ctx: Context,
        token: String,
        username: String,
        isAdmin: Boolean,
        mosaicEnabled: Boolean,
    ) {
        prefs(ctx).edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USERNAME, username)
            .putBoolean(KEY_ADMIN, isAdmin)
            .putBoolean(KEY_MOSAIC, mosaicEnabled)
            .apply()
    }

    /** Refresh capabilities without touching the session token. */
    fun updateFlags(ctx: Context, isAdmin: Boolean, mosaicEnabled: Boolean) {
        prefs(ctx).edit()
            .putBoolean(KEY_ADMIN, isAdmin)
            .putBoolean(KEY_MOSAIC, mosaicEnabled)
            .apply()
    }

    fun clear(ctx: Context) {
        // Clears the whole file, including any keys other than the four above.
        prefs(ctx).edit().clear().apply()
    }
}
