/*
 * Shows a child's school-fee screen. It loads a fee schedule through Api, then renders three
 * things: a paid/total summary with a progress bar, an optional card for the next fee, and one row
 * per schedule entry, where tapping a row requests a receipt. All loading and error display runs
 * through two state values, data and error, which feesRequest and the receipt taps update through
 * callbacks. ScreenFrame supplies the shared header with a back arrow and the lazy list that hosts
 * these items.
 */
package ci.notedeclasse

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
private fun FeesScreen(context: Context, account: Account, child: JSONObject, accounts: List<Account>, onBack: () -> Unit, onAdd: () -> Unit, onSeatAction: (Account, String) -> Unit, onHomeTab: (Int) -> Unit) {
    // Keyed on account and child, so both values reset when either changes. An empty JSONObject
    // here doubles as the not-yet-loaded marker that the loading panel checks.
    var data by remember(account, child) { mutableStateOf(JSONObject()) }
    var error by remember(account, child) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val vault = remember(context) { SessionVault(context) }
    // Reruns the request when the account or the child changes.
    LaunchedEffect(account, child) { feesRequest(context, account, child, { error = it }) { data = it } }

    ScreenFrame("Paiements des frais", "Scolarité & coûts annexes", onBack) {
        item {
            // Empty data with no error counts as loading, so a response with no keys also keeps
            // this panel visible.
            if (data.length() == 0 && error.isEmpty()) LoadingPanel("Chargement des frais…")
            if (error.isNotEmpty()) ErrorPanel(error) { error = "" }
        }
        item {
            // A missing stats object falls back to an empty one, giving total 0 and paid 0, which
            // shows "Aucun frais disponible".
            val s = data.optJSONObject("stats") ?: JSONObject()
            val total = s.optInt("total", 0)
            val paid = s.optInt("paid", 0)
            Panel {
                DarkPanel(brush = brush2) {
                    Text("Solde scolaire conservé", color = Color(0xFFD8E9E3), fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.height(5.dp))
                    Text(if (total == 0) "Aucun frais disponible" else "$paid / $total réglés", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.height(11.dp))
                    // The total == 0 guard avoids dividing by zero. For example, paid 3 and total
                    // 4 give 0.75 of the bar.
                    LinearProgressIndicator({ if (total == 0) 0f else paid.toFloat() / total }, modifier = Modifier.fillMaxWidth(), color = Color.White, trackColor = Color.White.copy(.24f))
                    Spacer(Modifier.height(8.dp))
                    Text("Le détail ci-dessous suit en lecture l’état renvoyé par votre établissement.", color = Color(0xFFD8E9E3), lineHeight = 18.sp)
                }
            }
        }
        // The next-fee card is added as a list item only when the response holds a "next" object.
        data.optJSONObject("next")?.let { next ->
            item {
                Panel {
                    Badge("À regarder", warm, wine)
                    Spacer(Modifier.height(8.dp))
                    Text(next.optString("title", "Prochain frais"), fontWeight = FontWeight.ExtraBold, fontSize = 19.sp)
                    Text(money(next.optDouble("amount", 0.0)), color = green, fontWeight = FontWeight.Black, fontSize = 26.sp)
                    // optString returns an empty string when "grace" is absent, which hides the
                    // banner.
                    val grace = next.optString("grace")
                    if (grace.isNotEmpty()) InfoBanner("Délai indiqué: $grace")
                    Spacer(Modifier.height(10.dp))
                    ActionButton("Préparer le paiement", onClick = onAdd)
                }
            }
        }
        item {
            Heading("Détail", "Déroulement des échéances")
            Spacer(Modifier.height(7.dp))
            Panel {
                val items = data.optJSONArray("items") ?: JSONArray()
                if (items.length() == 0) {
                    Text("Les frais d’inscription et de scolarité s’afficheront ici dès qu’ils seront ouverts.", color = muted)
                } else repeat(items.length()) {
                    val p = items.getJSONObject(it)
                    // Each schedule entry starts its own request; failures show in the error panel.
                    ScheduleRow(p) {
                        // The coroutine runs in the composition's scope, so it is cancelled if
                        // this screen leaves composition. A successful receipt call changes
                        // nothing here; only failures are written to error.
                        scope.launch {
                            try {
                                payFee(scope, context, vault, p) { error = it }
                            } catch (e: Exception) {
                                error = "Connexion au service impossible: ${e.message}"
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Clears error before calling, so a rerun hides the previous message. Both a non-ok result and any
 * exception thrown inside the try, including from getString, reach the caller through onError.
 */
private suspend fun feesRequest(ctx: Context, account: Account, child: JSONObject, onError: (String) -> Unit, onSuccess: (JSONObject) -> Unit) {
    onError("")
    try {
        onSuccess(Api(SessionVault(ctx)).obj("/parent/fees?enrollment_id=${child.getString("enrollment_id")}"))
    } catch (e: Exception) {
        onError("Connexion au service impossible: ${e.message}")
    }
}

@Composable
fun ScreenFrame(eyebrow: String, title: String, onBack: () -> Unit, content: LazyListScope.() -> Unit) {
    // The system back gesture and the arrow box below both call the same onBack.
    BackHandler(onBack = onBack)
    Scaffold(containerColor = paper) { p ->
        LazyColumn(Modifier.fillMaxSize().padding(p), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The 42dp white rounded box is the whole tap target for going back, not just
                    // the arrow glyph.
                    Box(Modifier.size(42.dp).clip(RoundedCornerShape(13.dp)).background(Color.White).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                        Text("←", color = ink, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
                    }
                    Column {
                        Heading(eyebrow, title)
                    }
                }
            }
            // Caller items are appended after the header item, in the order the caller adds them,
            // and share the 14dp spacing.
            content()
        }
    }
}

/* =========================== VISITES =========================== */

private data class VisitSlot(val date: String, val time: String)
