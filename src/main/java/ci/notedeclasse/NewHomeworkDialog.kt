/*
 * Lets a teacher publish a homework item: they pick one of their class/subject assignments and a
 * kind, enter instructions and optional details, and choose a due date in the platform date
 * picker. All form values live in remembered Compose state inside this dialog. The confirm button
 * launches a coroutine that posts the form as JSON to the homework endpoint. On success it calls
 * onDone; on failure it keeps the dialog open and shows the exception message below the form.
 */
package ci.notedeclasse

import android.app.DatePickerDialog
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.launch
import org.json.JSONObject

// Dialog for publishing a new homework item for one of the teacher's class/subject assignments.
@Composable
private fun NewHomeworkDialog(
    api: Api,
    assignments: List<JSONObject>,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Position in assignments. It starts at 0, and the confirm button stays disabled while
    // assignments is empty, so the lookup at submit time never reads an empty list.
    var index by remember { mutableIntStateOf(0) }
    var kindIndex by remember { mutableIntStateOf(0) }
    var title by remember { mutableStateOf("") }
    var details by remember { mutableStateOf("") }
    // Defaults to tomorrow. LocalDate.toString yields ISO year-month-day, which is what both the
    // request and dateLabel receive.
    var due by remember { mutableStateOf(LocalDate.now().plusDays(1)) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keys are the values sent to the server and values are the labels shown. mapOf keeps
    // insertion order, so after toList kindIndex 0 is always the "homework" entry, and the Choice
    // labels line up with the keys by position.
    val kinds = mapOf("homework" to "À faire", "quiz" to "Devoir noté", "controle" to "Contrôle").entries.toList()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("Nouveau travail à faire", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Classe et matière", color = ink2, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Segmented(
                    assignments.map { "${it.getString("classroom")} · ${it.getString("subject")}" },
                    index,
                    onSelect = { index = it },
                )
                Text("Type", color = ink2, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Segmented(
                    kinds.map { it.value },
                    kindIndex,
                    onSelect = { kindIndex = it },
                )
                Field(
                    title,
                    "Consigne (ex. Exercices 3 et 4 page 45)",
                    onChange = { title = it.take(160) },
                )
                OutlinedTextField(
                    value = details,
                    onValueChange = { details = it.take(2000) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Détails facultatifs") },
                    shape = RoundedCornerShape(14.dp),
                    colors = fieldColors(),
                )
                Text("Pour le", color = ink2, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // DatePickerDialog counts months from 0 while LocalDate counts from 1. The picker
                // therefore opens at monthValue - 1 and the callback adds 1 back; for example,
                // March is monthValue 3 and picker month 2.
                val pickDue = {
                    DatePickerDialog(
                        context,
                        { _, year, month, day -> due = LocalDate.of(year, month + 1, day) },
                        due.year,
                        due.monthValue - 1,
                        due.dayOfMonth,
                    ).show()
                }
                OutlinedButton(
                    onClick = pickDue,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.5.dp, Color(0xFFDDE0EE)),
                ) {
                    Text(dateLabel(due.toString()), color = ink, fontWeight = FontWeight.Bold)
                }
                Text(
                    "Les parents de la classe sont prévenus dans l’application.",
                    color = muted,
                    fontSize = 12.sp,
                )
                // Appears only while error is non-null. Each new submission clears error first.
                error?.let { ErrorPanel(it) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    scope.launch {
                        // Read inside the coroutine, so the request uses whichever assignment is
                        // selected at the moment of the click.
                        val assignment = assignments[index]
                        // Besides the label change, busy disables the button, which blocks a
                        // second submission while one is in flight. The button also needs a
                        // trimmed title of at least 2 characters, so " a " leaves it disabled.
                        busy = true
                        error = null
                        // Any exception thrown by api.obj ends up in onFailure instead of
                        // escaping the coroutine.
                        runCatching {
                            // Sends the assignment's class_id and subject, the trimmed title and
                            // details, the ISO due date, and the server key for the selected kind.
                            api.obj(
                                "/homework",
                                JSONObject()
                                    .put("class_id", assignment.getInt("class_id"))
                                    .put("subject", assignment.getString("subject"))
                                    .put("title", title.trim())
                                    .put("details", details.trim())
                                    .put("due_date", due.toString())
                                    .put("kind", kinds[kindIndex].key),
                            )
                        }.onSuccess {
                            // Cleared before onDone so the state is consistent if the caller keeps
                            // the dialog on screen.
                            busy = false
                            onDone()
                        }.onFailure {
                            busy = false
                            // Throwable.message can be null. In that case error stays null and no
                            // ErrorPanel is shown, but the button is enabled again.
                            error = it.message
                        }
                    }
                },
                enabled = !busy && title.trim().length >= 2 && assignments.isNotEmpty(),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text(if (busy) "Envoi…" else "Publier", fontWeight = FontWeight.ExtraBold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )
}
