/*
 * Renders a school-fees summary card in Compose from the paid, total and overdue amounts and an
 * optional JSON object for the next instalment. A status chip, the amounts, a progress bar and the
 * next-instalment line are stacked in one column. Amounts go through money(), the due date through
 * dateLabel(), and colours come from shared palette values.
 */
package ci.notedeclasse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Draws the fees card: the paid and overdue amounts, a progress bar and the next due payment.
@Composable
private fun FeesCard(paid: Int, total: Int, overdue: Int, next: JSONObject?) {
    Panel(0.dp, 0.dp) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "SCOLARITÉ",
                    Modifier.weight(1f),
                    color = muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.8.sp,
                )
                // Overdue is checked first, so it wins over fully paid: paid 100000, total 100000,
                // overdue 5000 shows only the red chip. If neither case holds, no chip is drawn.
                when {
                    overdue > 0 -> Chip("${money(overdue)} en retard", red, redSoft)
                    paid >= total -> Chip("Soldée", green, greenSoft)
                }
            }
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    money(paid),
                    color = ink,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    "  payés sur ${money(total)}",
                    Modifier.padding(bottom = 3.dp),
                    color = muted,
                    fontSize = 12.sp,
                )
            }
            // The fill is the paid share as a float, so 30000 of 120000 gives 0.25.
            ProgressBar(
                fraction = (paid.toFloat() / total),
                color = if (overdue > 0) orange else forest,
                track = soft,
                height = 8.dp,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // org.json's optString and optInt return default values instead of throwing when a
                // key is missing.
                Text(
                    if (next != null)
                        "Prochaine échéance : ${next.optString("label")} · " +
                            "${money(next.optInt("amount"))} le ${dateLabel(next.optString("due"))}"
                    else
                        "Aucune échéance à venir.",
                    Modifier.weight(1f),
                    color = ink2,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
                // This label has no click handler here, so it does not react to taps.
                Text("Détail →", color = forest, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}
