/*
 * Holds one assessment JSON object and draws it inside a column by passing it to AssessmentCard
 * with the flag set to true.
 */
package ci.notedeclasse

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class AssessmentListPanel(private val item: JSONObject) {
    // Panel content showing the assessment in its expanded form.
    @Composable
    fun ColumnScope.Panel() {
        AssessmentCard(item, true)
    }
}
