/*
 * Posts an announcement for the selected classrooms and keeps Compose state in step with it. The
 * busy flag covers the request, and any exception message goes into error. On success, done
 * reports the recipient count and the text fields are cleared.
 */
package ci.notedeclasse

import androidx.compose.runtime.MutableState
import org.json.JSONArray

internal suspend fun sendAnnouncement(
    api: Api, schoolId: String, busy: MutableState<Boolean>,
    error: MutableState<String?>, selected: MutableState<Set<String>>,
    title: MutableState<String>, body: MutableState<String>,
    sms: MutableState<Boolean>, done: MutableState<String?>,
) {
    // The old error is cleared up front so that a retry starts clean.
    busy.value = true; error.value = null
    try {
        val r = api.obj(
            "/admin/announcements",
            json("school_id" to schoolId, "classroom_ids" to JSONArray(selected.value.toList()),
                "title" to title.value.trim(), "body" to body.value.trim(), "sms" to sms.value),
        )
        done.value = "Message envoyé aux familles de ${r.optInt("recipients")} élève(s)."
        // The fields are reset only after success, so a failed send keeps the typed text.
        title.value = ""; body.value = ""
    } catch (e: Exception) { error.value = e.message ?: "Envoi impossible." }
    finally { busy.value = false }
}
