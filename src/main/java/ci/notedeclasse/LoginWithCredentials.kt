/*
 * Runs one submit of a sign-in form whose fields live in Compose state. A parent's first submit
 * only resolves the matricule into lookup, and a later submit checks the PIN and then logs in or
 * activates. busy stays true for the whole call. Failures are written to error as text and not
 * thrown, and onLogin receives the server response only after the role check passes.
 */
package ci.notedeclasse

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun loginWithCredentials(
    api: Api,
    context: Context,
    activation: Boolean,
    onLogin: (JSONObject) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    parent: MutableState<Boolean>,
    lookup: MutableState<JSONObject?>,
    identifier: MutableState<String>,
    secret: MutableState<String>,
    confirmation: MutableState<String>,
    code: MutableState<String>,
) {
    busy.value = true
    error.value = null
    try {
        // Parents first resolve their matricule, which also applies the school's branding
        if (parent.value && lookup.value == null) {
            val found = api.obj("/auth/lookup", json("matricule" to identifier.value.trim()))
            lookup.value = found
            SchoolBrand.apply(context, found.optJSONObject("school"))
            // This return skips onLogin, so the caller must submit again, now with lookup set, to
            // go on to the PIN step; finally still clears busy.
            return
        }
        // Only the length is checked, so any four characters pass here.
        if (parent.value && secret.value.length != 4) throw Exception("Saisissez quatre chiffres pour votre PIN.")
        if (activation && secret.value != confirmation.value) throw Exception("Les deux PIN ne correspondent pas.")
        val result = if (activation) {
            api.obj("/auth/activate", json("matricule" to identifier.value, "code" to code.value, "pin" to secret.value))
        } else {
            api.obj("/auth/login", json("identifier" to identifier.value, "password" to secret.value, "kind" to if (parent.value) "parent" else "staff"))
        }
        // A reply with no user object or no role string throws, and that exception ends up in
        // error like the messages above.
        if (!listOf("parent", "teacher", "school_admin").contains(result.getJSONObject("user").getString("role")))
            throw Exception("Utilisez l’administration web pour ce compte.")
        onLogin(result)
    } catch (e: Exception) {
        error.value = e.message ?: "Une erreur est survenue."
    } finally {
        busy.value = false
    }
}
