/*
 * Persists the server address, auth token, notification and font settings, and the signed-in user
 * in the private cbs_chat preferences file. Getters read preferences on every access and setters
 * write with apply, so nothing is cached here. The user is stored as JSON built by toJson and
 * parsed back with ChatUser.fromJson.
 */
package ru.belmevik.cbs.chat.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("cbs_chat", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = prefs.getString(KEY_SERVER, DEFAULT_SERVER) ?: DEFAULT_SERVER
        set(value) { prefs.edit().putString(KEY_SERVER, value.trimEnd('/')).apply() }

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) { prefs.edit().putString(KEY_TOKEN, value).apply() }

    var notifyEnabled: Boolean
        get() = prefs.getBoolean(KEY_NOTIFY, true)
        set(value) { prefs.edit().putBoolean(KEY_NOTIFY, value).apply() }

    var fontSizePx: Int
        get() = prefs.getInt(KEY_FONT_SIZE, DEFAULT_FONT_SIZE).coerceIn(MIN_FONT_SIZE, MAX_FONT_SIZE)
        set(value) { prefs.edit().putInt(KEY_FONT_SIZE, value.coerceIn(MIN_FONT_SIZE, MAX_FONT_SIZE)).apply() }

    var user: ChatUser?
        get() = prefs.getString(KEY_USER, null)?.let {
            // An unparseable stored string yields null instead of throwing.
            runCatching { ChatUser.fromJson(JSONObject(it)) }.getOrNull()
        }
        set(value) {
            prefs.edit().also { editor ->
                if (value == null) editor.remove(KEY_USER)
                else editor.putString(KEY_USER, value.toJson().toString())
            }.apply()
        }

    /**
     * Drops the token and user but keeps the server URL, notification and font settings.
     */
    fun clearSession() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_USER).apply()
    }

    private fun ChatUser.toJson() = JSONObject().apply {
        put("id", id)
        put("username", username)
        put("displayName", displayName)
        put("role", role)
        put("status", status)
    }

    companion object {
        const val DEFAULT_SERVER = "http://192.168.1.124:3000"
        const val DEFAULT_FONT_SIZE = 14
        const val MIN_FONT_SIZE = 11
        const val MAX_FONT_SIZE = 24
        private const val KEY_SERVER = "server_url"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER = "user"
        private const val KEY_NOTIFY = "notify_enabled"
        private const val KEY_FONT_SIZE = "font_size_px"
    }
}
