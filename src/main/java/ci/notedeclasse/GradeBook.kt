/*
 * Reads and saves the marks of one assessment. Marks are typed as text ("12,5" or blank) and sent
 * as numbers; the server refuses a closed term with its own detail text.
 */
package ci.notedeclasse

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows busy and clears the old error first. If the request fails, the message lands in error and
 * data, values and statuses keep their previous contents.
 */
suspend fun loadGradeBook(
    api: Api, assessmentId: String, busy: MutableState<Boolean>, data: MutableState<JSONObject?>,
    values: MutableState<Map<String, String>>, statuses: MutableState<Map<String, String>>,
    dirty: MutableState<Boolean>, error: MutableState<String?>,
) {
    busy.value = true
    error.value = null
    try {
        // Reads the marks from the server and replaces all three maps through show, which also
        // clears dirty.
        show(api.obj("/assessments/$assessmentId/marks"), data, values, statuses, dirty)
    } catch (e: Exception) { error.value = e.message }
    finally { busy.value = false }
}

/** Saves the typed marks as a draft, or publishes them to the parents. */
suspend fun saveGradeBook(
    api: Api, assessmentId: String, publish: Boolean, busy: MutableState<Boolean>, data: MutableState<JSONObject?>,
    values: MutableState<Map<String, String>>, statuses: MutableState<Map<String, String>>,
    dirty: MutableState<Boolean>, error: MutableState<String?>, saved: MutableState<Boolean>,
) {
    busy.value = true
    error.value = null
    saved.value = false
    try {
        val marks = JSONArray()
        // Walks statuses, so only students present there are sent. A typed value whose id has no
        // status is ignored.
        for ((id, status) in statuses.value) {
            val text = values.value[id].orEmpty().trim()
            // Blank text becomes a JSON null score. A comma is read as a decimal point ("12,5"
            // gives 12.5). Text that is not a number throws before any request is made, so nothing
            // is saved.
            val score = if (text.isEmpty()) null else text.replace(',', '.').toDoubleOrNull()
                ?: throw Exception("Les notes doivent être comprises entre 0 et 20.")
            marks.put(json("enrollment_id" to id, "score" to score, "status" to status))
        }
        // The server's reply refills the form, so the screen shows what was stored rather than
        // what was typed.
        show(api.obj("/assessments/$assessmentId/marks", json("publish" to publish, "marks" to marks), "PUT"), data, values, statuses, dirty)
        saved.value = true
    } catch (e: Exception) { error.value = e.message }
    finally { busy.value = false }
}

private fun show(
    answer: JSONObject, data: MutableState<JSONObject?>, values: MutableState<Map<String, String>>,
    statuses: MutableState<Map<String, String>>, dirty: MutableState<Boolean>,
) {
    // getString throws on a student without enrollment_id; the callers catch this as a failure. A
    // missing score shows as an empty field, and a missing status becomes "present".
    val students = answer.optJSONArray("students")?.objects().orEmpty()
    values.value = students.associate { it.getString("enrollment_id") to (it.numberOrNull("score")?.let(::pretty) ?: "") }
    statuses.value = students.associate { it.getString("enrollment_id") to it.optString("status", "present") }
    data.value = answer
    dirty.value = false
}
