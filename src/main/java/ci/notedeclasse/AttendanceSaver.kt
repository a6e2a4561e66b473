/*
 * Builds one attendance entry per listed student from the status and minutes maps and sends them
 * with the chosen day and term as a PUT. It then reports the absent and late counts from the
 * reply. The busy flag covers the whole call, and earlier error and saved messages are cleared
 * first.
 */
package ci.notedeclasse

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** Enregistre l'appel du jour et indique le nombre d'absences et de retards. */
internal class AttendanceSaver(
    private val api: Api,
    private val id: String,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val saved: MutableState<String?>,
    private val students: MutableState<List<JSONObject>>,
    private val statuses: MutableState<Map<String, String>>,
    private val minutes: MutableState<Map<String, String>>,
    private val day: MutableState<LocalDate>,
    private val term: MutableIntState,
) {
    suspend fun save() {
        busy.value = true
        error.value = null
        saved.value = null
        try {
            val entries = JSONArray()
            for (s in students.value) {
                val enrollmentId = s.getString("enrollment_id")
                // A student with no recorded status counts as present, so an untouched roll saves
                // everyone as present.
                val status = statuses.value[enrollmentId] ?: "present"
                // Minutes are kept only for late students. A blank or non-numeric entry becomes
                // null, as do minutes for every other status.
                entries.put(json("enrollment_id" to enrollmentId, "status" to status, "minutes" to if (status == "late") minutes.value[enrollmentId]?.toIntOrNull() else null))
            }
            val r = api.obj("/assignments/$id/attendance", json(
                "date" to day.value.toString(),
                "term" to term.intValue,
                "entries" to entries,
            ), "PUT")
            saved.value = "Appel enregistré : ${r.optInt("absent")} absent(s), ${r.optInt("late")} retard(s). Les parents concernés sont prévenus."
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            busy.value = false
        }
    }
}
