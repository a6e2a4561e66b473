/*
 * Small data classes named by the screens: a subject with its coefficient, a signed-in account or
 * session, a child element and one timetable block.
 */
package ci.notedeclasse

import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import org.json.JSONObject

data class Subject(val id: String, val name: String, val coefficient: Double)

data class Account(val id: String, val name: String)

data class Session(val reply: JSONObject)

data class Element(val datecourt: String?)

data class TimetableBlock(val date: String?, val libelle: String?, val enseignant: String?, val classe: String?, val heure: String?)

/** "2026-03-11" gives "Mercredi"; text that is not an ISO date gives "". */
fun frenchDayName(date: String): String =
    runCatching { LocalDate.parse(date).dayOfWeek.getDisplayName(TextStyle.FULL, Locale.FRANCE).replaceFirstChar { it.uppercase() } }.getOrDefault("")
