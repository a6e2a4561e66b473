/*
 * Renders a form for sending an announcement to the parents of chosen classes, with optional SMS,
 * and posts it to "/enseignant/annonce". All form state lives in remembered mutable states shared
 * by the chip row, the fields, the confirmation step and the local send function. The button only
 * raises the confirm flag. The branch at the end then either shows a confirmation panel or sends
 * at once. send runs the request on the IO dispatcher, then writes a delivery summary or an error
 * and clears busy.
 */
package ci.notedeclasse

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Annonce + SMS.
// ──────────────────────────────────────────────────────────────────────

// Message (réunion/convocation/rappel) à un ou plusieurs groupes de parents.
//
// Les parents le reçoivent en notification ; le SMS passe en repli pour les
// parents sans application, seulement si l'école a activé le module.
@Composable
private fun AnnouncementComposer(contexte: Context, classes: List<JSONObject>) {
    // The scope is tied to this composable, so a send still in flight is cancelled if the
    // composable leaves the composition.
    val scope = rememberCoroutineScope()
    // Destinataires : vide = toutes les classes. "parents|CODE" = direct.
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val title = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    val sms = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the success summary; edits to the title or message set it back to null, which hides
    // the summary.
    val done = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Set by the main button and read by the branch at the end of this function; each path out of
    // that branch sets it back to false.
    val confirm = remember { mutableStateOf(false) }

    Panel("Message aux parents") {
        Text(
            "Annonce, convocation, réunion… Les parents la reçoivent en notification ; sans application, par SMS si l’école l’a activé.",
            color = ink2,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
        Text("Destinataires", color = ink2, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // With an empty set the "Toutes les classes" chip is shown as selected, and clicking
            // it clears any individual choices.
            val tous = selected.value.isEmpty()
            val chipColors = FilterChipDefaults.filterChipColors(
                containerColor = Color.White,
                labelColor = ink2,
                selectedContainerColor = night,
                selectedLabelColor = Color.White,
            )
            FilterChip(
                selected = tous,
                shape = RoundedCornerShape(50),
                colors = chipColors,
                onClick = { selected.value = emptySet() },
                label = { Text("Toutes les classes", fontWeight = FontWeight.Bold) },
            )
            classes.forEach { classroom ->
                val id = classroom.getString("id")
                val etat = id in selected.value
                // Clicking toggles membership. For example, {A} then clicking B gives {A, B}, and
                // then clicking A gives {B}; removing the last id brings back the all-classes
                // state.
                FilterChip(
                    selected = etat,
                    shape = RoundedCornerShape(50),
                    colors = chipColors,
                    onClick = {
                        selected.value = if (id in selected.value) selected.value - id else selected.value + id
                    },
                    label = { Text(classroom.getString("name"), fontWeight = FontWeight.Bold) },
                )
            }
        }
        // take(160) silently truncates longer or pasted input, as take(1000) does for the message
        // below.
        Field(title.value, "Titre", onChange = {
            title.value = it.take(160)
            done.value = null
        })
        OutlinedTextField(
            value = body.value,
            onValueChange = {
                body.value = it.take(1000)
                done.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Message") },
            minLines = 4,
            shape = RoundedCornerShape(14.dp),
            colors = fieldColors(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = sms.value,
                onCheckedChange = { sms.value = it },
                colors = CheckboxDefaults.colors(checkedColor = forest),
            )
            Text("Envoyer aussi par SMS à tous les parents", color = ink, fontSize = 13.sp)
        }
        error.value?.let { ErrorPanel(it) }
        done.value?.let { InfoPanel(it) }
        // Both texts need at least 2 characters after trimming, so " a " (length 1 once trimmed)
        // keeps the button disabled; busy also disables it during a send.
        val valide = !busy.value && title.value.trim().length >= 2 && body.value.trim().length >= 2
        Button(
            onClick = { confirm.value = true },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = valide,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = forest),
        ) { Text(if (busy.value) "Envoi…" else "Envoyer le message", fontWeight = FontWeight.ExtraBold) }
    }

    // A local function defined after the Panel; it reads the state values at call time, so it
    // sends whatever the form holds when confirmation happens.
    fun send() {
        busy.value = true
        error.value = null
        done.value = null
        scope.launch {
            try {
                // The request runs off the main thread. Api.obj throws on a failed request,
                // and the catch below shows that as an error.
                val r = withContext(Dispatchers.IO) {
                    Api(SessionVault(contexte)).obj(
                        "/enseignant/annonce", JSONObject().apply {
                            put("app", "ecole"); put("classroom_ids", JSONArray(selected.value.toList()))
                            put("title", title.value.trim()); put("body", body.value.trim())
                            put("also_sms", sms.value)
                        },
                    )
                }
                // optInt falls back to 0 when a field is absent. A reply with no recipients count
                // is therefore reported as "no recipient", and the form is kept so the classes can
                // be adjusted.
                val recipients = r.optInt("recipients", 0)
                if (recipients == 0) {
                    done.value = "Aucun parent destinataire : vérifiez les classes ciblées."
                } else {
                    val push = r.optInt("delivery_push", 0)
                    val smsCount = r.optInt("delivery_sms", 0)
                    val manque = r.optInt("delivery_without_contact", 0)
                    // L'aperçu reste affiché jusqu'au prochain changement du formulaire.
                    done.value = buildString {
                        append("✓ Annonce envoyée à $recipients parent")
                        if (recipients > 1) append("s")
                        append(" : $push par notification")
                        // sms.value is read here, before the reset below, so the SMS part appears
                        // only when SMS was requested for this send.
                        if (sms.value) append(", $smsCount SMS envoyé")
                        if (manque > 0) append(". $manque ${if (manque > 1) "parents n'ont" else "parent n'a"} ni notification active ni téléphone enregistré")
                        append(".")
                    }
                    // Réinitialise le formulaire pour éviter un second envoi du même message.
                    title.value = ""; body.value = ""; sms.value = false; selected.value = emptySet()
                }
            } catch (e: Exception) { error.value = e.message ?: "Envoi impossible."
            } finally { busy.value = false }
        }
    }

    if (confirm.value) {
        // Estimates the audience. Each "parents|" key counts 1, and each class id counts its
        // pending_invites (0 if absent or the class is not found). Only when nothing is selected
        // and the sum is 0 does it total pending_invites over all classes. Example: classes with
        // 12 and 15 and no selection gives 27.
        val nbParents = selected.value.sumOf { key ->
            if (key.startsWith("parents|")) 1
            else classes.firstOrNull { it.getString("id") == key }?.optInt("pending_invites", 0) ?: 0
        }.let { if (it == 0 && selected.value.isEmpty()) classes.sumOf { c -> c.optInt("pending_invites", 0) } else it }
        // Both buttons clear confirm; "Confirmer et envoyer" then calls send.
        val ConfirmBox: @Composable (String) -> Unit = { texte ->
            Panel("Confirmer l'envoi") {
                Text(texte, fontWeight = FontWeight.Bold, color = ink)
                // Shows the number of selected entries, or "toutes les" when the set is empty.
                Text("Contexte : ${selected.value.size.takeIf { it > 0 } ?: "toutes les"} classe(s) · ${title.value}", color = ink2, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton({ confirm.value = false }, Modifier.weight(1f), shape = RoundedCornerShape(14.dp)) { Text("Annuler") }
                    Button({ confirm.value = false; send() }, Modifier.weight(1f), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = forest)) { Text("Confirmer et envoyer") }
                }
            }
        }
        // SMS always asks for confirmation, even for few parents. Otherwise, more than 20
        // estimated parents asks for confirmation. Anything else is sent by a LaunchedEffect that
        // runs once when this branch is entered and clears confirm, which removes the effect until
        // the next click.
        if (sms.value) ConfirmBox("SMS payant vers des numéros réels")
        else if (nbParents > 20) ConfirmBox("Envoi large à $nbParents inscriptions")
        else LaunchedEffect(Unit) { send(); confirm.value = false }
    }
}
