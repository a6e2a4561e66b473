/*
 * Builds a tappable Compose card that summarizes a payment schedule held in a JSONObject. Counts
 * are read with optInt, so absent keys count as zero. The card then shows one status line: overdue
 * installments first, otherwise the next installment, otherwise an up-to-date message. Tapping
 * anywhere on the card calls onOpen.
 */
package ci.notedeclasse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun FeesCard(fees: JSONObject, onOpen: () -> Unit) {
    // optInt yields 0 when "total" is missing or not numeric, so such input also hides the card.
    val total = fees.optInt("total")
    // No fee schedule: the card is not shown at all.
    if (total == 0) return
    val paid = fees.optInt("paid")
    val overdue = fees.optInt("overdue")
    // optJSONObject gives null when "next" is absent or not an object, which leads to the
    // up-to-date branch unless something is overdue.
    val next = fees.optJSONObject("next")
    Surface(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen), shape = RoundedCornerShape(22.dp), color = Color.White, shadowElevation = 1.dp) {
        Row(modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("SUIVI FINANCIER", color = Color(0xFF94A3B8), fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
                Spacer(Modifier.height(6.dp))
                Text("$paid échéance(s) payée(s) sur $total", fontSize = 13.sp, color = Color(0xFF1F3A5F))
                // Overdue takes precedence: with overdue = 2 and a "next" object present, only the
                // red overdue line appears and the next installment is not shown.
                if (overdue > 0) {
                    Text("$overdue échéance(s) en retard", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color(0xFFA32D2D))
                } else if (next != null) {
                    val refLabel = next.optString("reference", "échéance")
                    val due = next.optString("due_date", "")
                    // A missing "remaining" reads as 0, and the Int is widened to Long before
                    // formatting.
                    val remaining = next.optInt("remaining").toLong()
                    Text("Prochaine échéance, $refLabel, le ${formatDueDate(due)}", fontSize = 12.sp, color = Color(0xFF64748B), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("Reste ${formatAmount(remaining)}", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color(0xFFB8860B))
                } else {
                    Text("Tout est à jour", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color(0xFF2D8659))
                }
            }
            // The chevron only hints at navigation, since the click handler sits on the enclosing
            // Surface.
            Text("›", fontSize = 22.sp, color = Color(0xFF94A3B8))
        }
    }
}
