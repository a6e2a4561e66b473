/*
 * Logs the user out. It removes the push token when Firebase is set up, tells the server, then
 * clears the local session and screen state through productInvalidate. busy is raised for the
 * whole call and is lowered in finally, whatever the outcome.
 */
package ci.notedeclasse

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

suspend fun logoutSession(
    context: Context,
    api: Api,
    busy: MutableState<Boolean>,
    vault: SessionVault,
    cache: OfflineCache,
    session: MutableState<JSONObject?>,
    dashboard: MutableState<JSONObject?>,
    notices: MutableState<List<JSONObject>>,
    enrollment: MutableState<String?>,
    profile: MutableState<JSONObject?>,
    parentAttendance: MutableState<JSONObject?>,
    fees: MutableState<JSONObject?>,
    homework: MutableState<List<JSONObject>>,
    timetable: MutableState<List<JSONObject>>,
    feesOpen: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        // Drop the push token only when Firebase has been initialised.
        if (FirebaseApp.getApps(context).isNotEmpty()) {
            FirebaseMessaging.getInstance().deleteToken()
        }
        // Local state is cleared only after this call returns without throwing; if the server
        // cannot be reached, the catch runs and the session state is kept.
        api.obj("/auth/logout", json())
        productInvalidate(
            vault,
            cache,
            context,
            session,
            dashboard,
            notices,
            enrollment,
            profile,
            parentAttendance,
            fees,
            homework,
            timetable,
            feesOpen,
        )
    } catch (e: Exception) {
        // Any failure in the try, including token removal, shows this fixed French message asking
        // the user to retry with an Internet connection.
        error.value = "Déconnexion serveur impossible. Réessayez avec une connexion Internet."
    } finally {
        busy.value = false
    }
}
