/*
 * Wraps a single assessment JSON object so a column-based panel can draw it through AssessmentCard
 * with the flag set to true.
 */
package ci.notedeclasse

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class GradeBookAssessmentPanel(private val item: JSONObject) {
    // Panel content showing the assessment in its expanded form.
    @Composable
    fun ColumnScope.Panel() {
        AssessmentCard(item, true)
    }
}
