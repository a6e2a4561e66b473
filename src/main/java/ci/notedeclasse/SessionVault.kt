/*
 * Keeps the signed-in session and the server address in the app's private preferences, and the
 * last server answers in OfflineCache so that screens still show data when the server can't be
 * reached.
 */
package ci.notedeclasse

import android.content.Context
import org.json.JSONObject

class SessionVault(val context: Context) {
    private val preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    /** Server address without the "/api" suffix; "Configuration de test" changes it. */
    var endpoint: String
        get() = preferences.getString("endpoint", null) ?: "http://127.0.0.1:8787"
        set(value) = preferences.edit().putString("endpoint", value.trim().trimEnd('/')).apply()

    fun read(): JSONObject? = preferences.getString("session", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun save(session: JSONObject) = preferences.edit().putString("session", session.toString()).apply()

    fun clear() = preferences.edit().remove("session").apply()
}

class OfflineCache(context: Context) {
    private val preferences = context.getSharedPreferences("offline", Context.MODE_PRIVATE)

    fun save(key: String, value: JSONObject) =
        preferences.edit().putString(key, value.toString()).putLong("$key.at", System.currentTimeMillis()).apply()

    /** The stored answer and the time it was saved, or null. */
    fun load(key: String): Pair<JSONObject, Long>? =
        preferences.getString(key, null)?.let { JSONObject(it) to preferences.getLong("$key.at", 0) }

    fun clear() = preferences.edit().clear().apply()
}
