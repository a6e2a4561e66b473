/*
 * Builds display strings for optional grades and ratios, plus two small Compose pieces: a dialog
 * dismiss button and a KPI card. A missing value becomes an em dash, so a card still shows
 * something. Kpi switches its background, label and value to amber when warn is true.
 */
package ci.notedeclasse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// Dismiss button of a dialog, disabled while a request is running.
@Composable
internal fun dismissButton(
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
) {
    // Reading busy.value here makes the button recompose and re-enable itself when the shared
    // state flips back to false.
    TextButton(onClick = onDismiss, enabled = !busy.value) { Text("Annuler") }
}

/**
 * Null yields "—"; otherwise formatting is left to pretty.
 */
internal fun note(v: Double?): String = v?.let { pretty(it) } ?: "—"

/**
 * The ratio is scaled and rounded half up, e.g. 0.857 → 85.7 → 86 → "86 %"; null yields "—".
 */
internal fun pct(v: Double?): String = v?.let { "${Math.round(it * 100)} %" } ?: "—"

// KPI card: upper-case label, main value and a two-line sub text; amber when warn is set.
@Composable
internal fun Kpi(
    label: String,
    value: String,
    sub: String,
    modifier: Modifier,
    warn: Boolean = false,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = if (warn) amberSoft else Color.White,
        shadowElevation = 1.dp,
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The fixed French locale keeps upper-casing independent of the device language.
            Text(
                label.uppercase(Locale.FRANCE),
                color = if (warn) amber else muted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.6.sp,
                maxLines = 1,
            )
            Text(
                value,
                color = if (warn) amber else ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
            )
            Text(
                sub,
                color = muted,
                fontSize = 11.sp,
                lineHeight = 14.sp,
                maxLines = 2,
            )
        }
    }
}
