/*
 * Reruns the shared loadGradeBook with this assessment's id and state holders, so data, values,
 * statuses, dirty, busy and error are refreshed as that function sets them.
 */
package ci.notedeclasse

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Recharge les notes de l'évaluation. */
internal class GradeBookReloader(private val api: Api, private val assessmentId: String, private val busy: MutableState<Boolean>, private val data: MutableState<JSONObject?>, private val values: MutableState<Map<String, String>>, private val statuses: MutableState<Map<String, String>>, private val dirty: MutableState<Boolean>, private val error: MutableState<String?>) {
    suspend fun reload() {
        loadGradeBook(api, assessmentId, busy, data, values, statuses, dirty, error)
    }
}
