/*
 * Forwards a role, flags, services and Compose state holders to refresh inside a private suspend
 * function, returning whatever refresh returns.
 */
package ci.notedeclasse

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * The parameter list puts context, cache and session ahead of api, parent and director, and the
 * call reorders them to refresh's order. Every MutableState and the MutableIntState go through as
 * the same objects, so changes refresh makes to busy, error, term or the data holders are seen by
 * the caller.
 */
private suspend fun ProductRefresh5(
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
