/*
 * Forwards every argument unchanged, in the same order, to refresh and adds no behaviour of its
 * own.
 */
package ci.notedeclasse

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun refreshAll(

    role: String,

    parent: Boolean,

    api: Api,

    director: Boolean,

    context: Context,

    cache: OfflineCache,

    session: MutableState<JSONObject?>,

    busy: MutableState<Boolean>,

    error: MutableState<String?>,

    term: MutableIntState,

    enrollment: MutableState<String?>,

    dashboard: MutableState<JSONObject?>,

    notices: MutableState<List<JSONObject>>,

    parentAttendance: MutableState<JSONObject?>,

    fees: MutableState<JSONObject?>,

    homework: MutableState<List<JSONObject>>,

    timetable: MutableState<List<JSONObject>>,

    profile: MutableState<JSONObject?>,

    offlineSince: MutableState<Long?>,

    vault: SessionVault,

    feesOpen: MutableState<Boolean>,

) {
    // Arguments go by position, and several parameters share a type, such as the
    // MutableState<JSONObject?> fields and the list states. Swapping two of them would still
    // compile but would write data into the wrong state, so the order must match refresh's
    // parameter list.
    refresh(role, parent, api, director, context, cache, session, busy, error, term, enrollment, dashboard, notices, parentAttendance, fees, homework, timetable, profile, offlineSince, vault, feesOpen)
}
