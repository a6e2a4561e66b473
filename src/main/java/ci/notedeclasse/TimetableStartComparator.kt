/*
 * Supplies a comparator for sorting timetable slot JSON objects.
 */
package ci.notedeclasse

import org.json.JSONObject

// Orders timetable slots by their "start" field.
internal class TimetableStartComparator : Comparator<JSONObject> {
    /**
     * This is plain string order, so it follows time order only for fixed-width values such as
     * 08:30.
     */
    override fun compare(a: JSONObject, b: JSONObject) = a.optString("start").compareTo(b.optString("start"))
}
