/*
 * Requests a demo session for the given role and passes the returned JSON to onLogin, with busy
 * and error state tracked around the call.
 */
package ci.notedeclasse

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loginAsDemo(api: Api, role: String, busy: MutableState<Boolean>, error: MutableState<String?>, onLogin: (JSONObject) -> Unit) {
    busy.value = true; error.value = null
    try { onLogin(api.obj("/auth/demo", json("role" to role))) }
    catch (e: Exception) { error.value = e.message }
    finally { busy.value = false }
}
