/*
 * Renders a form for writing an announcement, picking target classes and optionally asking for
 * SMS, then sends it through Api.sendAnnouncement. The publish button only opens a confirmation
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
    var title by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf(setOf<String>()) } // class ids (empty = tous)
    var sms by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf<String?>(null) }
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
                    selected = if (id in selected) selected - id else selected + id
                }, { Text(c.getString("nom")) }, modifier = Modifier.height(34.dp))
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
                Button(onClick = {
                    scope.launch {
                        // Clears earlier messages so only the outcome of this attempt is shown.
                        busy = true; error = null; done = null
                        try {
                            // An empty selection is passed as an empty list, which matches the
                            // "whole school" chip.
                            val r = api.sendAnnouncement(schoolId, title, body, selected.toList(), sms)
                            done = "Annonce envoyée — ${r.recipients} personne(s) notifiée(s)."
                            error = null
                            // Resetting the inputs after success disables the button again until
                            // new text is typed.
                            title = ""; body = ""; selected = emptySet(); sms = false
                            confirm = false
                        } catch (e: Exception) { error = e.message; confirm = false }
                        finally { busy = false }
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
