/*
 * Renders one homework entry held in a JSONObject as a Compose row: a date block for the due date,
 * then a column with a kind chip, the subject (plus the classroom when showClass is set), the
 * title, optional details and a due line with a relative day count. A delete button appears only
 * when a callback is passed. "due" and "title" are read with getString, so an item missing either
 * throws JSONException while composing.
 */
package ci.notedeclasse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Maps stored kind keys to display labels; a key not found here is shown as "Travail".
 */
private val KINDS = linkedMapOf(
    "devoir" to "Devoir",
    "exercices" to "Exercices",
    "lecon" to "Leçon",
    "expose" to "Exposé",
    "autre" to "Autre",
)

/** Une ligne de devoir. */
@Composable
fun HomeworkRow(
    item: JSONObject,
    showClass: Boolean = false,
    onDelete: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        DateBlock(item.getString("due"), forest, soft)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Chip(KINDS[item.optString("kind")] ?: "Travail", forest, soft)
                Text(
                    item.optString("subject") + if (showClass) " · ${item.optString("classroom")}" else "",
                    color = muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                )
            }
            Text(item.getString("title"), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, lineHeight = 19.sp)
            // optString returns the text "null" for a JSON null, so the isNull check keeps that
            // text off screen.
            if (!item.isNull("details") && item.optString("details").isNotBlank()) {
                Text(item.optString("details"), color = ink2, fontSize = 12.sp, lineHeight = 17.sp)
            }
            Text("Pour le ${dateLabel(item.getString("due"))} · ${daysLabelFor(item.getString("due"))}",
                color = muted, fontSize = 11.sp)
        }
        if (onDelete != null) {
            TextButton(onClick = onDelete) { Text("Supprimer", color = muted, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold) }
        }
    }
}

// Relative label for an ISO date; empty when the date cannot be parsed.
private fun daysLabelFor(date: String): String {
    // LocalDate.parse accepts only ISO yyyy-MM-dd text; a parse failure becomes null, and the
    // label is left empty.
    val d = runCatching { LocalDate.parse(date) }.getOrNull() ?: return ""
    // Counts whole days from today, so a past date is negative. A date three days ahead gives 3,
    // shown as "dans 3 jours".
    val days = ChronoUnit.DAYS.between(LocalDate.now(), d)
    return when {
        days < 0 -> "passé"
        days == 0L -> "aujourd’hui"
        days == 1L -> "demain"
        else -> "dans $days jours"
    }
}
