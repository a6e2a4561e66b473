/*
 * Checks the typed coefficient, then posts a new assessment for the assignment picked by index,
 * and calls onDone only after the request returns. Both a validation failure and a request failure
 * end up as the error message, and busy is cleared either way.
 */
package ci.notedeclasse

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import org.json.JSONObject

/** Crée une évaluation après validation du coefficient saisi. */
internal class CreateAssessmentSaver(
    private val api: Api,
    private val assignments: List<JSONObject>,
    private val onDone: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val coefficient: MutableState<String>,
    private val index: MutableIntState,
    private val title: MutableState<String>,
    private val date: MutableState<LocalDate>,
    private val term: MutableIntState,
) {
    suspend fun save() {
        busy.value = true
        error.value = null
        try {
            // A comma decimal is accepted, so "2,5" becomes 2.5. Unparsable text raises the same
            // range message.
            val c = coefficient.value.replace(',', '.').toDoubleOrNull()
                ?: throw Exception("Le coefficient doit être compris entre 0 et 100, zéro exclu.")
            if (!c.isFinite() || c <= 0 || c > 100) throw Exception("Le coefficient doit être compris entre 0 et 100, zéro exclu.")
            // Term is sent one higher than the stored index, so 0 goes out as 1.
            api.obj("/assessments", json("assignment_id" to assignments[index.intValue].getString("id"), "title" to title.value, "date" to date.value.toString(), "term" to (term.intValue + 1), "coefficient" to c))
            onDone()
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            busy.value = false
        }
    }
}
