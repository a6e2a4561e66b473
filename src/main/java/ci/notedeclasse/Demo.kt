/*
 * Holds shared display helpers and the demo-mode UI pieces. money turns an integer into a FCFA
 * amount string with space-separated thousands. DemoBanner draws a gold strip with an orange dot
 * announcing fictitious data. DemoChooser shows a dialog whose busy and error states are created
 * here and passed, with a coroutine scope, to DemoRoleChoices and dismissButton.
 */
package ci.notedeclasse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

/** Types de travail : clé -> libellé affiché. */
private val KINDS = linkedMapOf(
    "devoir" to "Devoir", "exercices" to "Exercices", "lecon" to "Leçon",
    "expose" to "Exposé", "autre" to "Autre"
)

/** Noms des jours ; l'index 1 correspond à Lundi. */
private val DAY_NAMES = listOf("", "Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi")

/** Montant FCFA : "3 500 FCFA" (séparateurs de milliers en espaces). */
fun money(value: Int): String {
    // Locale.FRANCE groups thousands with a no-break or narrow no-break space depending on the
    // JVM; both are replaced by ordinary spaces, so 3500 becomes "3 500" and then "3 500 FCFA".
    val s = String.format(Locale.FRANCE, "%,d", value)
        .replace('\u202f', ' ').replace('\u00a0', ' ')
    return "$s FCFA"
}

// ───────────────────────── Bandeau DÉMO ─────────────────────────

@Composable
fun DemoBanner() {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(gold.copy(alpha = 0.22f))
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(orange))
        Text(
            "Démonstration · école et élèves fictifs",
            color = ink, fontSize = 12.sp, fontWeight = FontWeight.Bold
        )
    }
}

// ───────────────────────── Connexion démo ─────────────────────────

@Composable
fun DemoChooser(api: Api, onDismiss: () -> Unit, onLogin: (JSONObject) -> Unit) {
    // Set while a login is in flight; shared with the dismiss button and the text content, and
    // read by onDismissRequest to keep the dialog open.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Tied to this composition, so work launched from DemoRoleChoices is cancelled when the dialog
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // Title and confirm slots stay empty; every choice lives in the text slot.
    AlertDialog(
        // Pas de fermeture pendant une connexion en cours
        onDismissRequest = { if (!busy.value) onDismiss() },
        confirmButton = {},
        dismissButton = { dismissButton(onDismiss, busy) },
        title = {},
        text = { DemoRoleChoices(scope, onLogin, api, busy, error) },
        shape = RoundedCornerShape(28.dp),
        containerColor = Color.White
    )
}

// One card per demo role; a tap signs into the demo school through loginAsDemo.
@Composable
private fun DemoRoleChoices(scope: CoroutineScope, onLogin: (JSONObject) -> Unit, api: Api, busy: MutableState<Boolean>, error: MutableState<String?>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Une école fictive complète : notes, absences, bulletins, scolarité. Choisissez votre point de vue :", color = ink2, fontSize = 13.sp, lineHeight = 19.sp)
        listOf("parent" to "Je suis parent", "teacher" to "Je suis professeur", "director" to "Je suis chef d’établissement").forEach { (role, title) ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(paper)
                    .clickable(enabled = !busy.value) { scope.launch { loginAsDemo(api, role, busy, error, onLogin) } }.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(title, Modifier.weight(1f), color = ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                Text("→", color = forest, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
        if (busy.value) LoadingBar()
        error.value?.let { ErrorPanel(it) }
    }
}
