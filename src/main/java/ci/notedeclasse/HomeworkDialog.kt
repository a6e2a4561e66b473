/*
 * A Compose dialog collects a course from the given assignments, a work type, a due date, a title
 * and an optional detail, then saves them with submitHomework. All inputs are remembered state
 * local to the dialog. The confirm button launches a coroutine that sets busy, calls the API, and
 * then calls onDone on success or shows the error message on failure. While busy is true, tapping
 * outside and the Close button both do nothing, so the dialog cannot close through them
 * mid-request.
 */
package ci.notedeclasse

import android.app.DatePickerDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

// Types de travail proposés : clé envoyée au serveur -> libellé affiché.
private val KINDS = linkedMapOf(
    "devoir" to "Devoir",
    "exercices" to "Exercices",
    "lecon" to "Leçon",
    "expose" to "Exposé",
    "autre" to "Autre"
)

/** Création d'un travail à faire sur un cours donné. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun HomeworkDialog(
    api: Api,
    assignments: List<JSONObject>,
    onDismiss: () -> Unit,
    onDone: () -> Unit
) {
    // Index into assignments, starting at the first course. When assignments is empty, the confirm
    // button is disabled, so this index is never used to read the list.
    val coursIdxState = remember { mutableIntStateOf(0) }
    var coursIdx by coursIdxState
    val typeState = remember { mutableIntStateOf(0) }
    var type by typeState // index dans KINDS
    val titreState = remember { mutableStateOf("") }
    var titre by titreState
    val detailState = remember { mutableStateOf("") }
    var detail by detailState
    val echeanceState = remember { mutableStateOf(LocalDate.now().plusDays(2)) }
    var echeance by echeanceState // défaut : après-demain
    // Blocks a second submit and both dismissal paths while a save is running.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // KINDS is a LinkedHashMap, so this list keeps insertion order. Chip index 0 is therefore
    // "devoir", which keeps the type index aligned with the chips.
    val types = KINDS.entries.toList()
    AlertDialog(
        containerColor = Color.White,
        shape = RoundedCornerShape(28.dp),
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Ajouter un travail") },
        text = {
            Column {
                Text("Cours", fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
                Column(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 160.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // Clicking a row and clicking its radio button set the same index. A missing
                    // "cours" key shows as an empty label.
                    assignments.forEachIndexed { i, c ->
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clickable { coursIdx = i }
                                .padding(horizontal = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = coursIdx == i, onClick = { coursIdx = i })
                            Text(c.optString("cours", ""), fontSize = 14.sp)
                        }
                    }
                }
                Text("Type", fontSize = 12.sp,
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
                FlowRow(modifier = Modifier.fillMaxWidth()) {
                    // Chips show the display label. Only the matching key is sent when the form is
                    // submitted.
                    types.forEachIndexed { i, e ->
                        FilterChip(selected = type == i,
                            onClick = { type = i },
                            label = { Text(e.value, fontSize = 12.sp) },
                            modifier = Modifier.padding(end = 4.dp))
                    }
                }
                Text("Échéance", fontSize = 12.sp,
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
                // DatePickerDialog counts months from zero, hence the -1 going in and +1 coming
                // back. For example, March is monthValue 3, passed as 2, and returned as m = 2,
                // which becomes 3 again.
                OutlinedButton(
                    onClick = {
                        DatePickerDialog(ctx, { _, y, m, d -> echeance = LocalDate.of(y, m + 1, d) },
                            echeance.year, echeance.monthValue - 1, echeance.dayOfMonth).show()
                    },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                ) {
                    // The pattern prints the day without a leading zero and the month name spelled
                    // out in French.
                    Text("À rendre le ${echeance.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("fr")))}")
                }
                OutlinedTextField(value = titre, onValueChange = { titre = it },
                    label = { Text("Intitulé") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp))
                OutlinedTextField(value = detail, onValueChange = { detail = it },
                    label = { Text("Détail (optionnel)") }, minLines = 2,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    shape = RoundedCornerShape(12.dp))
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 6.dp))
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && titre.isNotBlank() && assignments.isNotEmpty(),
                onClick = {
                    // submitHomework sets busy for the whole request, trims the title and the
                    // details, and calls onDone only when the request returns without throwing.
                    scope.launch {
                        submitHomework(api, assignments, types, onDone, busyState, errorState, coursIdxState, echeanceState, typeState, titreState, detailState)
                    }
                }
            ) {
                // The label switches while saving, matching the disabled state set by busy.
                Text(if (busy) "Enregistrement…" else "Ajouter ce travail")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("Fermer") }
        }
    )
}
