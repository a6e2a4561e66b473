/*
 * Shows a dialog that lets a visitor enter the demo school under one of three roles without typing
 * credentials. Tapping a role card launches a coroutine that asks /auth/demo for a session with
 * credentials and that role. A returned session goes to onLogin, while a null result or an
 * exception is shown in an error panel. The busy and error states are shared between the click
 * handler and the dialog body: while a login runs, the cards and the close button are disabled and
 * a progress bar appears.
 */
package ci.notedeclasse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// Demo chooser: one card per role, each logging into the demo school with that role.
@Composable
private fun DemoChooser(
    onLogin: (Session) -> Unit,
    onDismiss: () -> Unit
) {
    // remember keeps one Api instance across recompositions instead of building a new one on each
    // redraw.
    val context = androidx.compose.ui.platform.LocalContext.current
    val api = remember { Api(SessionVault(context)) }
    // This scope is tied to the dialog's composition, so a login still running is cancelled when
    // the dialog leaves the screen.
    val scope = rememberCoroutineScope()
    // busy disables every card and the close button, so a second login cannot start while one is
    // in flight.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // confirmButton is left empty because tapping a role card is the confirming action.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Une \u00e9cole fictive compl\u00e8te : notes, rangs, absences, bulletins, scolarit\u00e9. Choisissez votre point de vue :",
                    color = ink2,
                    fontSize = 13.sp,
                    lineHeight = 19.sp
                )
                // Each Triple holds the role string sent to the API, the card title and the card
                // subtitle, in that order, and forEach destructures them.
                listOf(
                    Triple("parent", "Je suis parent", "Notes, moyenne, rang, bulletin, scolarit\u00e9"),
                    Triple("teacher", "Je suis professeur", "Saisie des notes, appel, cahier de textes"),
                    Triple(
                        "director",
                        "Je suis chef d\u2019\u00e9tablissement",
                        "Tableau de bord, \u00e9l\u00e8ves en difficult\u00e9, impay\u00e9s"
                    )
                ).forEach { (role, title, subtitle) ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(paper)
                            .clickable(enabled = !busy) {
                                scope.launch {
                                    busy = true
                                    // Clears any earlier failure so the error panel disappears
                                    // during a retry.
                                    error = null
                                    try {
                                        val session = Session(api.obj("/auth/demo", json("role" to role)))
                                        // A null session is reported with the generic message, the
                                        // same text used when an exception has no message.
                                        session.let { onLogin(it) }
                                            ?: run { error = "Acc\u00e8s d\u00e9mo indisponible." }
                                    } catch (t: Throwable) {
                                        error = t.message ?: "Acc\u00e8s d\u00e9mo indisponible."
                                    } finally {
                                        // finally resets busy after a session, a null result or an
                                        // exception alike, which re-enables the cards and the
                                        // close button.
                                        busy = false
                                    }
                                }
                            }
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // weight(1f) gives the text column all leftover width, pushing the arrow
                        // to the card's right edge.
                        Column(Modifier.weight(1f)) {
                            Text(title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                            Text(subtitle, color = muted, fontSize = 12.sp)
                        }
                        Text("\u2192", color = forest, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
                if (busy) {
                    LinearProgressIndicator(Modifier.fillMaxWidth(), color = forest, trackColor = soft)
                }
                // error is a delegated property, so Kotlin cannot smart-cast it after the null
                // check, hence the !! on the next line.
                if (error != null) {
                    ErrorPanel(error!!)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text("Fermer")
            }
        }
    )
}
