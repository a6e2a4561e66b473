/*
 * Encodes a picked image off the main thread, then passes it to upload, reporting progress and
 * failure through the busy and error state holders.
 */
package ci.notedeclasse

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun pickProfileImage(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    uri: Uri,
    scope: CoroutineScope,
    api: Api,
    onUpdated: (JSONObject) -> Unit,
) {
    busy.value = true
    error.value = null
    try {
        val image = withContext(Dispatchers.IO) { encodeImage(context, uri) }
        // Busy stays true here on success; upload receives it and error along with the encoded
        // image.
        upload(scope, api, onUpdated, busy, error, image)
    } catch (e: Exception) {
        error.value = "Cette image ne peut pas être utilisée. Choisissez une photo JPEG ou PNG."
        busy.value = false
    }
}
