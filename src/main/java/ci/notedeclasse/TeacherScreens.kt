/*
 * The teacher's screens opened from "Mes classes": the roll call of a class, the assessments of a
 * class with the form that creates one, and the grade book where marks are saved as a draft or
 * published to the parents.
 */
package ci.notedeclasse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The first string of each pair is the status key stored in the maps, and the second is the chip
 * label.
 */
private val ROLL = listOf("present" to "Présent", "absent" to "Absent", "late" to "Retard")
private val MARK = listOf("present" to "Noté", "absent" to "Absent", "dispense" to "Dispensé")

@Composable
private fun StatusChips(options: List<Pair<String, String>>, status: String, onChange: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (key, label) -> FilterChip(status == key, { onChange(key) }, { Text(label, fontSize = 12.sp) }) }
    }
}

@Composable
fun RollCallScreen(state: AppState, assignment: JSONObject, onBack: () -> Unit) {
    val students = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val statuses = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val minutes = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // This starts as true, so the loading row shows and saving stays disabled until the first
    // fetch has finished.
    val busy = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val saved = remember { mutableStateOf<String?>(null) }
    // The day is taken once, at first composition, and passed to AttendanceSaver.
    val day = remember { mutableStateOf(LocalDate.now()) }
    var search by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val id = assignment.getString("id")
    // The fetch runs again only when the assignment id changes. busy is cleared whether the fetch
    // succeeds or fails.
    LaunchedEffect(id) {
        try { students.value = state.api.obj("/assignments/$id/students").optJSONArray("students")?.objects().orEmpty() }
        catch (e: Exception) { error.value = e.message }
        busy.value = false
    }
    ScreenFrame("Faire l’appel", assignment.optString("cours"), onBack) {
        if (busy.value) item(content = Texts.rollCallLoadingItem)
        item { OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth(), label = Texts.searchPupilLabel, singleLine = true, colors = fieldColors()) }
        if (!busy.value && students.value.isEmpty()) item(content = Texts.noPupilsItem)
        // Pupils whose name contains the trimmed search, ignoring case, are kept; a blank search
        // keeps every pupil.
        students.value.filter { it.optString("name").contains(search.trim(), ignoreCase = true) }.forEach { s ->
            val key = s.getString("enrollment_id")
            // statuses holds only the pupils whose chips were touched, and any other pupil counts
            // as present.
            val status = statuses.value[key] ?: "present"
            item {
                Panel {
                    Text(s.optString("name"), color = ink, fontWeight = FontWeight.Bold)
                    StatusChips(ROLL, status) { statuses.value = statuses.value + (key to it) }
                    // The minutes field shows only for "late", but its entry stays in minutes if
                    // the status is later changed back.
                    if (status == "late") Field(minutes.value[key].orEmpty(), "Minutes de retard") { minutes.value = minutes.value + (key to it) }
                }
            }
        }
        error.value?.let { item { ErrorPanel(it) } }
        saved.value?.let { item { InfoPanel(it) } }
        item {
            // The save runs in the screen's scope, and the button is off while busy or when there
            // are no pupils.
            Button(
                onClick = { scope.launch { AttendanceSaver(state.api, id, busy, error, saved, students, statuses, minutes, day, state.term).save() } },
                enabled = !busy.value && students.value.isNotEmpty(), modifier = Modifier.fillMaxWidth(), content = Texts.saveRollCallLabel,
            )
        }
    }
}

@Composable
fun AssessmentCard(item: JSONObject, expanded: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(item.optString("title"), color = ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            // A missing coefficient shows as 1, and a missing term shows as T0.
            Text("${dateLabel(item.optString("date"))} · coef. ${pretty(item.optDouble("coefficient", 1.0))} · T${item.optInt("term")}", color = muted, fontSize = 12.sp)
            if (expanded) Text("${item.optInt("graded")} note(s) sur ${item.optInt("students")} élève(s)", color = ink2, fontSize = 12.sp)
        }
        // Any status other than published or draft, including a missing one, shows as "À saisir".
        when (item.optString("status")) {
            "published" -> Chip("Publiée", green, greenSoft)
            "draft" -> Chip("Brouillon", amber, amberSoft)
            else -> Chip("À saisir", ink2, fieldBg)
        }
    }
}

@Composable
fun AssessmentsScreen(state: AppState, assignment: JSONObject, onOpen: (JSONObject) -> Unit, onBack: () -> Unit) {
    val assignments = state.dashboard.value?.optJSONArray("assignments")?.objects().orEmpty()
    // An assignment that isn't found (-1) falls back to index 0. The value is remembered once, so
    // later dashboard changes don't move it.
    val index = remember { mutableIntStateOf(assignments.indexOfFirst { it.optString("id") == assignment.optString("id") }.coerceAtLeast(0)) }
    val title = remember { mutableStateOf("") }
    val coefficient = remember { mutableStateOf("1") }
    val date = remember { mutableStateOf(LocalDate.now()) }
    // termIndex is zero-based: term 2 is stored as 1 and shown as "Trimestre 2".
    val termIndex = remember { mutableIntStateOf(state.term.intValue - 1) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val items = state.dashboard.value?.optJSONArray("assessments")?.objects().orEmpty().filter { it.optString("assignment_id") == assignment.optString("id") }
    ScreenFrame("Évaluations", assignment.optString("cours"), onBack) {
        items.forEach { a -> item { Column(Modifier.clickable { onOpen(a) }) { Panel { with(AssessmentListPanel(a)) { Panel() } } } } }
        item {
            Panel("Nouvelle évaluation") {
                Field(title.value, "Intitulé") { title.value = it }
                Field(coefficient.value, "Coefficient") { coefficient.value = it }
                Text("Trimestre ${termIndex.intValue + 1} · ${dateLabel(date.value.toString())}", color = muted, fontSize = 12.sp)
                error.value?.let { ErrorPanel(it) }
                PrimaryButton("Créer l’évaluation", busy = busy.value, enabled = title.value.isNotBlank()) {
                    scope.launch {
                        CreateAssessmentSaver(state.api, assignments, { title.value = "" }, busy, error, coefficient, index, title, date, termIndex).save()
                        // The dashboard is reloaded only when the save left no error.
                        if (error.value == null) state.reload()
                    }
                }
            }
        }
    }
}

@Composable
fun GradeBookScreen(state: AppState, assessment: JSONObject, onBack: () -> Unit) {
    val id = assessment.getString("id")
    val busy = remember { mutableStateOf(false) }
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val values = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val statuses = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val dirty = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val saved = remember { mutableStateOf(false) }
    var leaving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The reloader is rebuilt whenever id changes, so it always targets the shown assessment.
    val reloader = remember(id) { GradeBookReloader(state.api, id, busy, data, values, statuses, dirty, error) }
    LaunchedEffect(id) { reloader.reload() }
    // The trailing Unit makes the lambda return Unit, so it fits the button callbacks. publish
    // false saves a draft, and true publishes the marks.
    val save = { publish: Boolean -> scope.launch { saveGradeBook(state.api, id, publish, busy, data, values, statuses, dirty, error, saved) }; Unit }
    // With unsaved edits, going back opens the leave dialog instead of leaving.
    ScreenFrame("Saisie des notes", assessment.optString("title"), { if (dirty.value) leaving = true else onBack() }) {
        // The server's copy of the assessment is shown once it has loaded, and the one passed in
        // is shown before that.
        item { Panel { with(GradeBookAssessmentPanel(data.value?.optJSONObject("assessment") ?: assessment)) { Panel() } } }
        if (busy.value) item(content = Texts.gradeBookLoadingItem)
        if (data.value?.optBoolean("closed") == true) item(content = Texts.termClosedItem)
        if (saved.value) item(content = Texts.marksSavedItem)
        error.value?.let { item { ErrorPanel(it) } }
        data.value?.optJSONArray("students")?.objects().orEmpty().forEach { s ->
            val key = s.getString("enrollment_id")
            item {
                Panel {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(s.optString("name"), Modifier.weight(1f), color = ink, fontWeight = FontWeight.Bold)
                        Field(values.value[key].orEmpty(), "/20", modifier = Modifier.width(96.dp)) {
                            // Every edit marks the book dirty and hides the saved notice until the
                            // next save.
                            values.value = values.value + (key to it); dirty.value = true; saved.value = false
                        }
                    }
                    StatusChips(MARK, statuses.value[key] ?: "present") {
                        statuses.value = statuses.value + (key to it); dirty.value = true; saved.value = false
                    }
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(onClick = { save(false) }, enabled = !busy.value, modifier = Modifier.weight(1f), content = Texts.draftLabel)
                Button(onClick = { save(true) }, enabled = !busy.value, modifier = Modifier.weight(1f), content = Texts.publishLabel)
            }
        }
    }
    // Quitting calls onBack and drops the unsaved edits, while continuing only closes the dialog.
    if (leaving) AlertDialog(
        onDismissRequest = { leaving = false },
        title = Texts.leaveTitle, text = Texts.leaveText,
        confirmButton = { TextButton(onClick = { leaving = false; onBack() }, content = Texts.quitLabel) },
        dismissButton = { TextButton(onClick = { leaving = false }, content = Texts.continueLabel) },
    )
}
