/*
 * Shows a child's timetable as a Monday-to-Saturday day bar above the list of courses for the
 * chosen day, and also provides a reusable segmented selector. TimetablePanel takes its starting
 * day from the date of the first block and keeps the chosen day in remembered state. It
 * filters the given blocks by matching each block's date against DAY_NAMES. A click on a day tab
 * writes the selection, which redraws the filter, the tab colours and the section title together.
 * Segmented keeps no state of its own, so the caller owns the selected index and must change it in
 * onSelect.
 */
package ci.notedeclasse

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Index 0 vide : les jours sont numérotés de 1 (Lundi) à 6 (Samedi).
private val DAY_NAMES = listOf("", "Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi")

@Composable
private fun TimetablePanel(child: Element?, blocks: List<TimetableBlock>, sessionCookie: String) {
    // En-tête : artwork dédié
    Image(painterResource(R.drawable.hero_timetable), null, Modifier.fillMaxWidth().height(96.dp))
    Heading("Plannings ${child?.datecourt.orEmpty()}", "Emploi du temps")

    val serverWeek = blocks.firstOrNull()
    // Keyed on the first block's date, so the starting day is computed again only when it changes. A name like "Mercredi" gives 3, while a missing or unknown name gives 0 or
    // -1, which takeIf rejects, so the day falls back to 1.
    val autoDay = remember(serverWeek?.date) {
        // Jour initial : celui du premier cours, sinon lundi.
        DAY_NAMES.indexOf(frenchDayName(serverWeek?.date.orEmpty())).takeIf { it >= 1 } ?: 1
    }
    // Keying on autoDay drops the user's choice and restarts from the new starting day whenever
    // autoDay changes.
    var selectedDay by remember(autoDay) { mutableIntStateOf(autoDay) }

    // Filtre l'emploi du temps du jour sélectionné ; un bloc sans date reste toujours affiché.
    val filtered = blocks.filter { b ->
        val d = DAY_NAMES.indexOf(frenchDayName(b.date.orEmpty()))
        // An index of -1, a name not found in DAY_NAMES, also passes, so such blocks appear under
        // every day.
        d <= 0 || d == selectedDay
    }

    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Barre de sélection des jours (Lundi → Samedi).
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            (1..6).forEach { d ->
                val count = blocks.count { DAY_NAMES.indexOf(frenchDayName(it.date.orEmpty())) == d }
                // weight(1f) gives the six tabs equal widths. The count below each name covers
                // only blocks whose date matches that day, so blocks kept without a matching day
                // add to no tab.
                Surface(
                    modifier = Modifier.weight(1f).padding(horizontal = 3.dp, vertical = 0.dp).fillMaxWidth()
                        .clickable { selectedDay = d },
                    shape = RoundedCornerShape(10.dp),
                    color = if (selectedDay == d) forest else Color.White,
                ) {
                    // داخل الـ Surface
                    Column(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The first three letters serve as the short label, e.g. "Mer" for
                        // Mercredi.
                        Text(
                            text = DAY_NAMES[d].take(3),
                            color = if (selectedDay == d) Color.White else ink,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                        Text(
                            text = count.toString(),
                            color = if (selectedDay == d) gold else muted,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        // selectedDay always stays between 1 and 6, because it starts from autoDay and the tabs
        // only set 1..6, so DAY_NAMES[selectedDay] stays in range. The badge gets the total of
        // blocks over all days, or null when there are none.
        SectionTitle("Cours du ${DAY_NAMES[selectedDay]}", blocks.size.takeIf { it > 0 }?.toString())
        run {
            if (filtered.isEmpty()) {
                Chip("Aucun cours pour ce jour", muted, fieldBg)
            } else filtered.forEach { b ->
                Panel {
                    Text("${b.libelle} · ${b.date}", color = ink, fontWeight = FontWeight.Bold)
                    Text(listOf(b.enseignant.orEmpty(), b.classe.orEmpty()).filter { it.isNotBlank() }.joinToString(" · "), color = muted, fontSize = 12.sp)
                    Text(b.heure.orEmpty(), color = forest, fontSize = 12.sp)
                }
            }
        }
    }
}

/** Sélecteur segmenté : une pastille cliquable par option, celle d'index [selected] mise en avant. */
@Composable
fun Segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFE9EBF5))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Each option takes an equal share of the width. The one whose index equals selected gets
        // a white surface with a shadow, and a selected value outside the list's indices
        // highlights none.
        options.forEachIndexed { i, label ->
            Surface(
                modifier = Modifier.weight(1f).clickable { onSelect(i) },
                shape = RoundedCornerShape(11.dp),
                color = if (selected == i) Color.White else Color.Transparent,
                shadowElevation = if (selected == i) 1.dp else 0.dp
            ) {
                // maxLines = 1 keeps each label on a single line, so the track stays one row high.
                Text(
                    text = label,
                    modifier = Modifier.padding(vertical = 9.dp),
                    color = if (selected == i) night else muted,
                    fontSize = 12.sp,
                    fontWeight = if (selected == i) FontWeight.ExtraBold else FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            }
        }
    }
}
