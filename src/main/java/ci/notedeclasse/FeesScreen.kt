/*
 * Shows a parent's school fees. The screen loads one JSON object from the API once and keeps it,
 * along with any error message, in remembered state. Inside ScreenFrame it then builds list items
 * in order: a summary card, the instalment schedule, the received payments if there are any, and a
 * closing note. The receipt button on each payment calls payFee, which writes failures into the
 * same error state, so they show in the ErrorPanel at the top.
 */
package ci.notedeclasse

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable fun FeesScreen(api: Api, vault: SessionVault, onBack: () -> Unit) {
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The Unit key makes the fetch run once when the screen enters composition, not on every
    // recomposition. On failure only error is set and data stays null.
    LaunchedEffect(Unit) { try { data = api.obj("/parent/fees") } catch (e: Exception) { error = e.message ?: "Une erreur est survenue." } }
    ScreenFrame("Scolarité", "Échéancier et paiements", onBack) {
        error?.let { item { ErrorPanel(it) } }
        // Copying the delegated state into a local val lets the null check smart-cast d for the
        // rest of the block.
        val d = data
        // With no data, the screen shows either the loading panel or only the error. Returning
        // from ScreenFrame's lambda stops all later items from being added.
        if (d == null) { if (error == null) item { Panel { Text("Chargement", fontWeight = FontWeight.Bold) } } ; return@ScreenFrame }
        item { NightCard {
            Text("RESTE À PAYER", color = gold, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
            Text(money(d.optInt("remaining")), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
            Text("${money(d.optInt("paid"))} déjà payés sur ${money(d.optInt("total"))}", color = lavender, fontSize = 13.sp)
            // The overdue line appears only for a positive amount, so an overdue value of 0 or a
            // missing one hides it.
            if (d.optInt("overdue") > 0) Text("Dont ${money(d.optInt("overdue"))} en retard. Merci de régulariser auprès de l\u2019économat.", color = gold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        } }
        item { Text("Échéancier", color = forest, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold) }
        item { Panel(14.dp, 0.dp) {
            // A missing items array gives an empty list, which shows the empty state and no rows.
            val items = d.optJSONArray("items")?.objects().orEmpty()
            if (items.isEmpty()) EmptyState("Pas encore d\u2019échéancier", "L\u2019établissement n\u2019a pas encore enregistré les frais de scolarité.")
            // The divider is drawn before each row except the first, so it only ever sits between
            // two rows.
            items.forEachIndexed { i, f ->
                if (i > 0) HorizontalDivider(color = line)
                val st = f.optString("status")
                Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The status picks the colour pair: "late" uses red, "paid" uses green, and
                    // any other value, including a missing status, falls back to forest on soft.
                    DateBlock(f.getString("due"), if (st == "late") red else if (st == "paid") green else forest, if (st == "late") redSoft else if (st == "paid") greenSoft else soft)
                    Column(Modifier.weight(1f)) {
                        Text(f.getString("label"), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text("${money(f.optInt("paid"))} / ${money(f.optInt("amount"))}", color = muted, fontSize = 12.sp)
                    }
                    // The chip uses the same three-way status choice as the date block, so the
                    // label and colours always agree.
                    when (st) { "paid" -> Chip("Payée", green, greenSoft); "late" -> Chip("En retard", red, redSoft); else -> Chip("À venir", forest, soft) }
                }
            }
        } }
        // The heading and panel for payments are added only when at least one payment exists.
        val pays = d.optJSONArray("payments")?.objects().orEmpty()
        if (pays.isNotEmpty()) {
            item { Text("Paiements reçus", color = forest, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold) }
            item { Panel(14.dp, 0.dp) {
                pays.forEachIndexed { i, p ->
                    if (i > 0) HorizontalDivider(color = line)
                    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text(money(p.optInt("amount")), color = ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                            Text("${dateLabel(p.optString("date"))} \u00b7 ${p.optString("method")} \u00b7 n\u00b0 ${p.optString("receipt_no")}", color = muted, fontSize = 12.sp)
                        }
                        // Each button passes its own payment object to payFee along with the
                        // remembered scope and context. The callback routes any message into
                        // error.
                        OutlinedButton(onClick = { payFee(scope, context, vault, p, { error = it }) }, shape = RoundedCornerShape(12.dp), border = BorderStroke(1.5.dp, soft), contentPadding = PaddingValues(horizontal = 12.dp)) {
                            Text("Reçu PDF", color = forest, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }
            } }
        }
        // This note is always the last item, whether or not any fees or payments are listed.
        item { Text(
            "Pour effectuer ou justifier un versement, rapprochez-vous de l'économat de l'établissement.",
            color = muted, fontSize = 11.sp, lineHeight = 16.sp,
        ) }
    }
}
