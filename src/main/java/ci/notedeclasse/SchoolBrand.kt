/*
 * Keeps the school's primary and accent colours as Compose state, so screens that read them
 * recompose when they change. load restores the colours from preferences, apply takes them from
 * school JSON and saves them, and reset returns to the defaults and clears the stored values. The
 * derived shades blend the primary colour towards black or white. While the primary colour equals
 * the default, they use a fixed palette instead.
 */
package ci.notedeclasse

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import org.json.JSONObject

/**
 * Couleurs de l'établissement, appliquées depuis les données de l'école et conservées dans les préférences.
 * Les couleurs par défaut servent de repli quand aucune couleur valide n'est enregistrée.
 */
object SchoolBrand {
    private val defaultPrimary = Color(0xFF4338CA)
    private val defaultAccent = Color(0xFFFBBF24)

    var primary by mutableStateOf(defaultPrimary)
        private set
    var accent by mutableStateOf(defaultAccent)
        private set

    /**
     * Only the primary colour decides this; a custom accent alone keeps the fixed shades.
     */
    private val custom: Boolean get() = primary != defaultPrimary
    /**
     * Blending 0.58 moves the primary colour 58% of the way towards black.
     */
    val night: Color get() = if (custom) lerp(primary, Color.Black, 0.58f) else Color(0xFF1E1B4B)
    val nightSoft: Color get() = if (custom) lerp(primary, Color.Black, 0.38f) else Color(0xFF312E81)
    val soft: Color get() = if (custom) lerp(primary, Color.White, 0.9f) else Color(0xFFEEF0FF)
    val lavender: Color get() = if (custom) lerp(primary, Color.White, 0.72f) else Color(0xFFC7D2FE)

    /**
     * Only "#RRGGBB" is accepted: "#1A2B3C" becomes 0xFF1A2B3C, which is fully opaque. A short
     * form, an alpha form or a missing "#" gives null.
     */
    private fun parse(value: String?): Color? =
        value?.takeIf { it.matches("^#[0-9A-Fa-f]{6}$".toRegex()) }
            ?.substring(1)?.toLong(16)?.let { Color(0xFF000000L or it) }

    fun load(context: Context) {
        val preferences = context.getSharedPreferences("brand", Context.MODE_PRIVATE)
        // A missing key yields null and thus the default colour.
        primary = parse(preferences.getString("primary", null)) ?: defaultPrimary
        accent = parse(preferences.getString("accent", null)) ?: defaultAccent
    }

    fun apply(context: Context, school: JSONObject?) {
        // A school without primary_color leaves the current colours and the stored values
        // untouched.
        if (school == null || !school.has("primary_color")) return
        val primaryValue = school.optString("primary_color")
        val accentValue = school.optString("accent_color")
        // A missing or malformed value falls back to its default, each colour on its own.
        primary = parse(primaryValue) ?: defaultPrimary
        accent = parse(accentValue) ?: defaultAccent
        // The raw strings are stored, even invalid ones, so load parses them again and falls back
        // the same way.
        context.getSharedPreferences("brand", Context.MODE_PRIVATE).edit()
            .putString("primary", primaryValue).putString("accent", accentValue).apply()
    }

    fun reset(context: Context) {
        primary = defaultPrimary
        accent = defaultAccent
        // Clearing removes both keys, so the next load also gives the defaults.
        context.getSharedPreferences("brand", Context.MODE_PRIVATE).edit().clear().apply()
    }
}
