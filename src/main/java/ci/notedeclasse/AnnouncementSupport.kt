/*
 * Supports a school announcement screen through Compose state holders: selecting classes,
 * publishing an announcement to them in the background, and colouring dashboard notices. The
 * publish helper reads the class set, title, body and SMS flag from shared state and clears them
 * only after the request returns, so a failed send keeps the draft.
 */
package ci.notedeclasse

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Adds the class to the selection, or removes it if it is already selected.
internal fun toggleClassSelection(id: String, selected: MutableState<Set<String>>) {
    // A new set is assigned instead of mutating the old one, which lets state observers see the
    // change; e.g. {A, B} toggled with B becomes {A}.
    selected.value = if (id in selected.value) selected.value - id
    else selected.value + id
}

// Closes the confirmation and publishes the announcement in the background.
private fun confirmAndSend(
    scope: CoroutineScope, confirm: MutableState<Boolean>,
    api: Api, schoolId: String, busy: MutableState<Boolean>,
    error: MutableState<String?>, selected: MutableState<Set<String>>,
    title: MutableState<String>, body: MutableState<String>,
    sms: MutableState<Boolean>, done: MutableState<Boolean>
) {
    // The confirmation flag is cleared before the coroutine starts, so the dialog closes even if
    // sending fails.
    confirm.value = false; scope.launch {
        busy.value = true; error.value = null
        try {
            // Only the request runs on the IO dispatcher; the state writes that follow resume on
            // the scope's own context.
            val resp = withContext(Dispatchers.IO) {
                api.obj("/admin/announcements", json("school_id" to schoolId, "classroom_ids" to JSONArray(selected.value.toList()),
                    "title" to title.value.trim(), "body" to body.value.trim(), "sms" to sms.value))
            }
            done.value = true; selected.value = emptySet(); title.value = ""; body.value = ""; sms.value = false
            val n = resp.optInt("parents", 0)
            // A missing field counts as zero; 1 gives singular wording, while 0
            // or 3 give no "s" and "s" respectively.
            androidx.appcompat.app.AlertDialog.Builder(api.vault.context).setTitle("Annonce publiée")
                .setMessage("Envoi terminé. $n parent${if (n > 1) "s" else ""} notifié${if (n > 1) "s" else ""}.")
                .setPositiveButton("OK", null).show()
        } catch (e: Exception) { error.value = e.message ?: "Envoi impossible." }
        // Reached after success or a caught failure, so the busy flag resets either way.
        busy.value = false
    }
}

fun noticeColors(notification: JSONObject): Pair<Color, Color> {
    // Dashboard notices are typed categories, so map the category to a category
    // colour.
    when (notification.optString("category")) {
        "devoir" -> return Color(0xFFE0F2FE) to Color(0xFF0369A1)
        "absence" -> return amberSoft to amber
        "message" -> return soft to forest
        "scolarite" -> return warm to Color(0xFFC2410C)
    }
    // Untyped notices are coloured by the trend named in their title.
    val title = notification.optString("title")
    // Checks run in order and are case-sensitive, so a title containing both "baisse" and "hausse"
    // gets the red pair.
    return when {
        "baisse" in title -> redSoft to red
        "hausse" in title || "progression" in title -> greenSoft to green
        else -> soft to forest
    }
}
