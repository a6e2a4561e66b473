/*
 * Posts a homework entry built from form state, with busy set for the duration and failures
 * reported through error. The assignment and the kind are chosen by index into the given lists.
 * onDone runs only when the request returns without throwing.
 */
package ci.notedeclasse

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import org.json.JSONObject

internal suspend fun submitHomework(
    api: Api,
    assignments: List<JSONObject>, kinds: List<Map.Entry<String, String>>, onDone: () -> Unit,
    busy: MutableState<Boolean>, error: MutableState<String?>,
    index: MutableIntState, due: MutableState<LocalDate>,
    kind: MutableIntState, title: MutableState<String>,
    details: MutableState<String>,
) {
    busy.value = true; error.value = null
    try {
        api.obj(
            "/homework",
            json(
                "assignment_id" to assignments[index.intValue].getString("id"),
                "due" to due.value.toString(),
                "kind" to kinds[kind.intValue].key,
                "title" to title.value.trim(),
                "details" to details.value.trim(),
            ),
        )
        onDone()
    } catch (e: Exception) { error.value = e.message }
    finally { busy.value = false }
}
