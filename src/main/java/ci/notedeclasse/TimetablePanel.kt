/*
 * Shows a weekly timetable from a list of JSON slots. A row of six day tabs, Monday to Saturday,
 * filters the same list, and each tab also counts its slots. The selected day is local Compose
 * state, so tapping a tab recomposes the list below with that day's slots sorted by start time.
 */
package ci.notedeclasse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.util.Locale
import org.json.JSONObject

/**
 * Index 0 is empty so that a day number from 1 to 6 indexes its name directly.
 */
private val DAY_NAMES = listOf("", "Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi")

/** Emploi du temps compact : un onglet par jour avec son nombre de créneaux, puis la liste du
 *  jour sélectionné. [showClass] ajoute la classe à chaque créneau. */
@Composable
fun TimetablePanel(slots: List<JSONObject>, showClass: Boolean = false) {
    // DayOfWeek numbers Monday as 1 and Sunday as 7, and the coercion maps Sunday onto Saturday: 7
    // becomes 6, so Sunday opens on Saturday's tab.
    val today = LocalDate.now().dayOfWeek.value.coerceAtMost(6)
    // Remember keeps the tapped day across recompositions, and today's day is only the starting
    // value.
    var day by remember { mutableIntStateOf(if (today in 1..6) today else 1) }
    Panel {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top
        ) {
            for (d in 1..6) {
                // Slots without a "day" key read as 0 and so are counted under no tab.
                val count = slots.count { it.optInt("day") == d }
                Surface(
                    modifier = Modifier.clickable { day = d },
                    shape = RoundedCornerShape(12.dp),
                    color = if (day == d) night else fieldBg
                ) {
                    Column(Modifier.padding(horizontal = 14.dp, vertical = 7.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(DAY_NAMES[d], color = if (day == d) Color.White else ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            if (count == 0) "libre" else "$count cours", color = if (day == d) Color.White.copy(alpha = 0.7f) else muted, fontSize = 10.sp
                        )
                    }
                }
            }
        }
        // Sorting compares the start times as text, so "08:00" comes before "14:30".
        val items = slots.filter { it.optInt("day") == day }.sortedWith(TimetableStartComparator())
        // Lowercasing gives text such as "Pas de cours samedi." for an empty Saturday.
        if (items.isEmpty()) Text("Pas de cours ${DAY_NAMES[day].lowercase(Locale.FRANCE)}.", color = muted, fontSize = 13.sp)
        items.forEach { s ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.width(52.dp), horizontalAlignment = Alignment.End) {
                    Text(s.optString("start"), color = ink, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
                    Text(s.optString("end"), color = muted, fontSize = 11.sp)
                }
                // A fixed 42dp accent bar separates the times from the slot details.
                Box(Modifier.width(4.dp).height(42.dp).clip(RoundedCornerShape(50)).background(forest))
                Column(Modifier.weight(1f)) {
                    Text(s.optString("subject") + (if (showClass) " · " + s.optString("classroom") else ""), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // Blank values and the literal text "null" are dropped, so a slot with only
                    // room "B12" shows "B12" with no separator.
                    val extra = listOf(s.optString("teacher"), s.optString("room")).filter { it.isNotBlank() && it != "null" }.joinToString(" · ")
                    Text(extra, color = muted, fontSize = 12.sp)
                }
            }
        }
    }
}
