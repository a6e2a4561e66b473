/*
 * Deletes one homework item on the server, then reloads the app's data for the current role so the
 * homework list and the other views show the change. The many state holders pass straight through
 * to refresh, which fills them; this function itself writes only error.
 */
package ci.notedeclasse

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun deleteHomeworkAndRefresh(
    api: Api,
    item: JSONObject,
    role: String,
    parent: Boolean,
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
    try {
        // The path uses the item's id string; getString throws if id is missing, so the catch runs
        // and no request is sent.
        api.obj("/homework/${item.getString("id")}", null, "DELETE")
        // This runs only when the DELETE returns without throwing, so a failed delete skips the
        // refresh.
        refresh(
            role,
            parent,
            api,
            director,
            context,
            cache,
            session,
            busy,
            error,
            term,
            enrollment,
            dashboard,
            notices,
            parentAttendance,
            fees,
            homework,
            timetable,
            profile,
            offlineSince,
            vault,
            feesOpen,
        )
    } catch (e: Exception) {
        // A failure from either the delete or the refresh ends up here, and the message may be
        // null.
        error.value = e.message
    }
}
