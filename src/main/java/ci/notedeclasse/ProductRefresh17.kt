/*
 * Wraps refresh in a private suspend function that takes the same twenty-one values, with nothing
 * done before or after the call.
 */
package ci.notedeclasse

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * The result type is inferred from refresh through the expression body. Arguments are reordered so
 * that parent, api and director precede context, cache and session. The mutable state objects are
 * shared rather than copied, so refresh's updates show up directly in the caller's state.
 */
private suspend fun ProductRefresh17(
    role: String,
    context: Context,
    cache: OfflineCache,
    session: MutableState<JSONObject?>,
    api: Api,
    parent: Boolean,
    director: Boolean,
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
) = refresh(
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
