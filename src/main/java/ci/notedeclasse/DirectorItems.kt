/*
 * Builds the director's dashboard as lazy-list items from one JSON payload. The school object is
 * read strictly, and every other block is read leniently, so a missing object or array becomes an
 * empty value. The section string decides which items are emitted: "Messages" shows the header and
 * a messages panel, then stops. "Accueil" adds the term selector, summary cards, class averages,
 * late marking and a short at-risk preview, and "Élèves" adds the selector and the full at-risk
 * list. The caller owns the selected term and is told of changes through onTerm.
 */
package ci.notedeclasse

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Items of the school dashboard list: the header, the term selector, the overview cards, the classes
// panel, the late-marking panel and the pupils-at-risk panel, chosen by section.
fun LazyListScope.directorItems(data: JSONObject, section: String, term: Int, onTerm: (Int) -> Unit, api: Api) {
    // getJSONObject throws JSONException when "school" is absent, unlike the opt calls below, so
    // every payload must carry it with a "name" string.
    val school = data.getJSONObject("school")
    val att = data.optJSONObject("attendance") ?: JSONObject()
    val finance = data.optJSONObject("fees") ?: JSONObject()
    // Absent arrays fall back to empty lists, which the panels below render as empty states
    // instead of failing.
    val atRisk = data.optJSONArray("at_risk")?.objects() ?: emptyList()
    val late = data.optJSONArray("teachers_late")?.objects() ?: emptyList()
    val classes = data.optJSONArray("classes")?.objects() ?: emptyList()
    item {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            SchoolLogo(school.optString("logo"), school.getString("name"), 46.dp)
            Column(Modifier.weight(1f)) {
                Text(school.getString("name"), color = muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // Any section other than "Élèves" or "Messages" gets the generic dashboard title.
                Text(if (section == "Élèves") "Élèves à accompagner" else if (section == "Messages") "Écrire aux parents" else "Tableau de bord", color = ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
    // The early return means the messages view never shows the term selector or any later block.
    // The classes list is handed to the panel along with the "parents" audience string.
    if (section == "Messages") { item { MessagesPanel("Messages aux familles", "Diffusion administrative, difficultés, absences et scolarité", "parents", api, classes) }; return }
    item { TermSelector(term, onTerm) }
    if (section == "Accueil") {
        item {
            NightCard {
                Text("MOYENNE DE L’ÉCOLE · T$term", color = gold, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
                // The average may be null when the payload lacks it, and it still goes through
                // note for display.
                Text("${note(data.numberOrNull("average"))} / 20", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                Text("${data.optInt("students")} élèves · ${data.optInt("below")} sous la moyenne · ${data.optInt("at_risk_count")} à accompagner", color = lavender, fontSize = 13.sp)
            }
        }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Kpi("Scolarité encaissée", pct(finance.numberOrNull("rate")), "${money(finance.optInt("paid"))} sur ${money(finance.optInt("total"))}", Modifier.weight(1f))
                // The last argument highlights the card only when the overdue amount is positive,
                // so an overdue amount of 0 leaves it plain.
                Kpi("Impayés échus", money(finance.optInt("overdue")), "${finance.optInt("families_late")} famille(s) en retard", Modifier.weight(1f), finance.optInt("overdue") > 0)
            }
        }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Kpi("Absentéisme", pct(att.numberOrNull("rate")), "${att.optInt("absences")} absences · ${att.optInt("unjustified")} non justifiées", Modifier.weight(1f), att.optInt("unjustified") > 0)
                // The headline counts only severity-2 entries, while the subtitle counts all late
                // entries. For example, 5 entries with 2 at severity 2 show "2" over "5 point(s) à
                // suivre", and the card is highlighted.
                Kpi("Saisies en retard", late.count { it.optInt("severity") == 2 }.toString(), "${late.size} point(s) à suivre", Modifier.weight(1f), late.any { it.optInt("severity") == 2 })
            }
        }
        item { SectionTitle("Classes — moyennes du trimestre") }
        item {
            Panel {
                if (classes.isEmpty()) EmptyState("Aucune classe", "Importez les élèves depuis l’espace établissement.")
                // Rows follow the payload order, and each class must have a "name" string or
                // getString throws.
                classes.forEach { c ->
                    val avg = c.numberOrNull("average")
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(c.getString("name"), Modifier.weight(1f), color = ink, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                            Text("${c.optInt("below")} sous 10", color = muted, fontSize = 11.sp)
                            Text("   ${note(avg)}", color = if (avg != null && avg < 10) red else ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        }
                        // The bar fraction is the average over 20, so 13.0 gives 0.65, and a null
                        // average draws an empty bar. Averages below 10 turn both bar and text
                        // red, for example 9.5.
                        ProgressBar(((avg ?: 0.0) / 20).toFloat(), if (avg != null && avg < 10) red else forest, soft, 8.dp)
                    }
                }
            }
        }
        item { SectionTitle("Saisies des notes en retard") }
        item {
            Panel(14.dp, 0.dp) {
                if (late.isEmpty()) EmptyState("Tout est à jour", "Les notes des devoirs passés sont publiées.")
                // Only the first 12 late entries are drawn. The index puts a divider between rows
                // but not above the first.
                late.take(12).forEachIndexed { i, row ->
                    if (i > 0) HorizontalDivider(color = line)
                    Column(Modifier.padding(vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(row.optString("teacher"), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text("${row.optString("subject")} · ${row.optString("classroom")}", color = muted, fontSize = 12.sp)
                        // Severity 2 gets amber colours, and every other severity, including a
                        // missing one read as 0, gets the neutral pair.
                        Chip(row.optString("issue"), if (row.optInt("severity") == 2) amber else ink2, if (row.optInt("severity") == 2) amberSoft else fieldBg)
                    }
                }
            }
        }
    }
    if (section == "Accueil" || section == "Élèves") {
        // The home view keeps only the first five pupils, while the title below shows the server's
        // at_risk_count, so the count can exceed the rows listed.
        val rows = if (section == "Accueil") atRisk.take(5) else atRisk
        item { SectionTitle("Élèves en difficulté (${data.optInt("at_risk_count")})") }
        item {
            Panel(14.dp, 0.dp) {
                if (rows.isEmpty()) EmptyState("Aucun élève signalé", "Moyenne sous 10, forte baisse ou absences répétées seront signalées ici.")
                rows.forEachIndexed { i, row ->
                    if (i > 0) HorizontalDivider(color = line)
                    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(row.optString("name"), i, 40.dp)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(row.optString("name"), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                            Text("${row.optString("classroom")} · ${row.optString("matricule")}", color = muted, fontSize = 12.sp)
                            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                // A missing reasons array yields no chips. The horizontal scroll
                                // keeps many reasons on one line inside the weighted column.
                                val reasons = row.optJSONArray("reasons")?.let { array -> (0 until array.length()).map { array.getString(it) } } ?: emptyList()
                                reasons.forEach { Chip(it, red, redSoft) }
                            }
                        }
                        val avg = row.numberOrNull("average")
                        // Same red threshold as the class rows: below 10 turns red, and a null
                        // average stays in the ink colour.
                        Text(note(avg), color = if (avg != null && avg < 10) red else ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }
        }
    }
}
