/*
 * Gives a suspend entry point that hands a role, two flags, service objects and a set of Compose
 * state holders to refresh, adding no logic of its own.
 */
package ci.notedeclasse

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Only the argument order changes: context, cache and session come before api, parent and director
 * here, while refresh takes parent, api and director first. Each state holder is passed as the
 * same object, so anything refresh writes into it reaches the caller.
 */
private suspend fun ProductRefresh15(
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
