/*
 * Renders a form for writing an announcement, picking target classes and optionally asking for
 * SMS, then sends it through sendAnnouncement. The publish button only opens a confirmation
 * dialog; the network call runs from the dialog's "Envoyer" button in a remembered coroutine
 * scope. All form fields, the busy flag and the result messages are shared Compose state, so both
 * the form and the dialog redraw from the same values.
 */
package ci.notedeclasse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AnnouncementComposer(api: Api, schoolId: String, classes: List<JSONObject>) {
    val titleState = remember { mutableStateOf("") }
    var title by titleState
    val bodyState = remember { mutableStateOf("") }
    var body by bodyState
    val selectedState = remember { mutableStateOf(setOf<String>()) }
    var selected by selectedState // class ids (empty = tous)
    val smsState = remember { mutableStateOf(false) }
    var sms by smsState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val doneState = remember { mutableStateOf<String?>(null) }
    var done by doneState
    // Shows the confirmation dialog while true; it closes on cancel, dismissal, success or
    // failure.
    var confirm by remember { mutableStateOf(false) }
    // The scope lets the suspend send call run from a click handler, outside composition.
    val scope = rememberCoroutineScope()
    Panel {
        Text("Diffusez une annonce à toutes les classes ou à une sélection, avec option SMS (Twilio en mode réel).", color = slate, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(10.dp))
        Field(title, "Titre", "Réunion de parents", Modifier.fillMaxWidth()) { title = it }
        Field(body, "Message", "Mesdames, Messieurs…", Modifier.fillMaxWidth(), multi = true) { body = it }
        Spacer(Modifier.height(8.dp))
        Text("Destinataires", color = ink, style = MaterialTheme.typography.bodySmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Selected exactly when no class is picked; clicking it clears any picked classes.
            FilterChip(selected.isEmpty(), { selected = emptySet() }, { Text("Toute l’école") }, modifier = Modifier.height(34.dp))
            classes.forEach { c ->
                val id = c.getString("id")
                FilterChip(id in selected, {
                    // Toggles one class id, e.g. {a} then clicking b gives {a, b}, and clicking a
                    // then gives {b}. Removing the last id returns to the empty "whole school"
                    // state.
                    toggleClassSelection(id, selectedState)
                }, { Text(c.getString("name")) }, modifier = Modifier.height(34.dp))
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(sms, { sms = it })
            Text("Envoyer aussi par SMS (aux parents dont le téléphone est renseigné)", color = slate, style = MaterialTheme.typography.bodySmall)
        }
        // Shows the failure message from the last send attempt, if any.
        error?.let { Text(it, color = Color(0xFFB71C1C), style = MaterialTheme.typography.bodySmall) }
        done?.let { Text(it, color = forest, style = MaterialTheme.typography.bodySmall) }
        // Stays disabled until both title and body hold non-whitespace text, and while a send is
        // running.
        PrimaryButton("Diffuser l’annonce", busy = busy, enabled = title.isNotBlank() && body.isNotBlank() && !busy, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { confirm = true }
    }
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                // Disabled while a send is running, so a second tap can't send it twice.
                Button(enabled = !busy, onClick = {
                    scope.launch {
                        // Clears earlier messages so only the outcome of this attempt is shown.
                        done = null
                        // An empty selection is passed as an empty list, which matches the
                        // "whole school" chip. sendAnnouncement clears title and body on success.
                        sendAnnouncement(api, schoolId, busyState, errorState, selectedState, titleState, bodyState, smsState, doneState)
                        // Resetting the inputs after success disables the button again until
                        // new text is typed.
                        if (error == null) { selected = emptySet(); sms = false }
                        confirm = false
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = forest)) { Text("Envoyer") }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("Annuler") } },
            title = { Text("Confirmer l’envoi") },
            text = { Text("Destinataires : ${if (selected.isEmpty()) "toute l’école" else "${selected.size} classe(s)"}${if (sms) ", avec SMS." else "."}") },
            containerColor = Color.White
        )
    }
}
