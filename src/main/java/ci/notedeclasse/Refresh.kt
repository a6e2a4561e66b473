/*
 * Loads the signed-in role's data into the screen state. Each answer is kept in OfflineCache; when
 * the server can't be reached the cached answers are shown and offlineSince tells their age.
 * productInvalidate forgets the session, the cache, the school's colours and the screen state.
 */
package ci.notedeclasse

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

/**
 * getJSONObject throws when an element is not an object, so the whole conversion fails instead of
 * skipping that element.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/**
 * Missing keys, JSON null and non-numeric text all give null. For example, "abc" reads as NaN and
 * becomes null.
 */
fun JSONObject.numberOrNull(key: String): Double? = if (isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }

suspend fun refresh(
    role: String, parent: Boolean, api: Api, director: Boolean, context: Context, cache: OfflineCache,
    session: MutableState<JSONObject?>, busy: MutableState<Boolean>, error: MutableState<String?>,
    term: MutableIntState, enrollment: MutableState<String?>, dashboard: MutableState<JSONObject?>,
    notices: MutableState<List<JSONObject>>, parentAttendance: MutableState<JSONObject?>,
    fees: MutableState<JSONObject?>, homework: MutableState<List<JSONObject>>,
    timetable: MutableState<List<JSONObject>>, profile: MutableState<JSONObject?>,
    offlineSince: MutableState<Long?>, vault: SessionVault, feesOpen: MutableState<Boolean>,
) {
    busy.value = true
    error.value = null
    // For term 2 and enrollment "e1" the query is "?term=2&enrollment_id=e1". Without an
    // enrollment only the term is sent.
    val query = "?term=${term.intValue}" + (enrollment.value?.let { "&enrollment_id=$it" } ?: "")
    // The insertion order is kept, and the requests run one after another in that order. The
    // profile request carries no query.
    val paths = linkedMapOf(
        "dashboard" to "/${if (parent) "parent" else if (director) "director" else "teacher"}/dashboard$query",
        "notices" to "/notices$query", "homework" to "/homework$query", "timetable" to "/timetable$query", "profile" to "/profile",
    )
    if (parent) { paths["attendance"] = "/parent/attendance$query"; paths["fees"] = "/parent/fees/summary$query" }
    try {
        // The calls run in sequence. The first failure abandons the rest, so nothing from this
        // round is cached or shown.
        val answers = paths.mapValues { api.obj(it.value) }
        // Keys are the role plus the section, for example "parent.dashboard". Term and child are
        // not part of the key, so the latest answer overwrites the older one.
        answers.forEach { (key, value) -> cache.save("$role.$key", value) }
        offlineSince.value = null
        show(answers, parent, enrollment, dashboard, notices, parentAttendance, fees, homework, timetable, profile, feesOpen)
        SchoolBrand.apply(context, vault.read()?.optJSONObject("school"))
    } catch (e: ApiFailure) {
        error.value = e.message
        // A 401 forgets the session, which sends SchoolApp back to the login screen.
        if (e.status == 401) { vault.clear(); session.value = null }
        val cached = paths.keys.associateWith { cache.load("$role.$it") }
        // Cached data is used only for a network failure, and only when every requested section
        // has a saved copy. Otherwise the state keeps what it showed before.
        if (e.status == 0 && cached.values.all { it != null }) {
            // The oldest save time is shown, so the banner never looks fresher than its stalest
            // section.
            offlineSince.value = cached.values.minOf { it!!.second }
            show(cached.mapValues { it.value!!.first }, parent, enrollment, dashboard, notices, parentAttendance, fees, homework, timetable, profile, feesOpen)
        }
    } finally {
        busy.value = false
    }
}

private fun show(
    answers: Map<String, JSONObject>, parent: Boolean, enrollment: MutableState<String?>, dashboard: MutableState<JSONObject?>,
    notices: MutableState<List<JSONObject>>, parentAttendance: MutableState<JSONObject?>, fees: MutableState<JSONObject?>,
    homework: MutableState<List<JSONObject>>, timetable: MutableState<List<JSONObject>>, profile: MutableState<JSONObject?>,
    feesOpen: MutableState<Boolean>,
) {
    dashboard.value = answers["dashboard"]
    // Filled only when no child is chosen yet. This change is a LaunchedEffect key, so it starts a
    // second reload for that child.
    if (parent && enrollment.value == null) enrollment.value = answers["dashboard"]?.optString("enrollment_id")?.takeIf { it.isNotBlank() }
    notices.value = answers["notices"]?.optJSONArray("items")?.objects().orEmpty()
    homework.value = answers["homework"]?.optJSONArray("items")?.objects().orEmpty()
    timetable.value = answers["timetable"]?.optJSONArray("items")?.objects().orEmpty()
    profile.value = answers["profile"]
    // Non-parents request no attendance or fees, so both become null.
    parentAttendance.value = answers["attendance"]
    fees.value = answers["fees"]
    // Closes the fees screen when the last answer had no fees.
    if (fees.value == null) feesOpen.value = false
}

fun productInvalidate(
    vault: SessionVault, cache: OfflineCache, context: Context, session: MutableState<JSONObject?>,
    dashboard: MutableState<JSONObject?>, notices: MutableState<List<JSONObject>>, enrollment: MutableState<String?>,
    profile: MutableState<JSONObject?>, parentAttendance: MutableState<JSONObject?>, fees: MutableState<JSONObject?>,
    homework: MutableState<List<JSONObject>>, timetable: MutableState<List<JSONObject>>, feesOpen: MutableState<Boolean>,
) {
    // The vault, the cache and the colours are cleared before the screen state, and setting
    // session to null last returns the app to login.
    vault.clear()
    cache.clear()
    SchoolBrand.reset(context)
    session.value = null; dashboard.value = null; enrollment.value = null; profile.value = null
    parentAttendance.value = null; fees.value = null; feesOpen.value = false
    notices.value = emptyList(); homework.value = emptyList(); timetable.value = emptyList()
}
