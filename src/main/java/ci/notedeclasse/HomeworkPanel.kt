/*
 * Renders homework entries inside a Panel, with an empty-state message when there are none and
 * dividers between rows.
 */
package ci.notedeclasse

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Homework panel: a list of homework entries, each with an optional delete action.
@Composable
fun HomeworkPanel(items: List<JSONObject>, showClass: Boolean = false, onDelete: ((JSONObject) -> Unit)? = null) {
    Panel(14.dp, 0.dp) {
        if (items.isEmpty()) EmptyState("Rien à faire pour l’instant", "Le travail donné par les professeurs apparaîtra ici.")
        // Dividers go before every row except the first, so none appears at the edges.
        items.forEachIndexed { index, item ->
            if (index > 0) HorizontalDivider(color = line)
            // Binds onDelete to this row's item, or passes null when no delete action is given.
            HomeworkRow(item, showClass, onDelete?.let { { it(item) } })
        }
    }
}
