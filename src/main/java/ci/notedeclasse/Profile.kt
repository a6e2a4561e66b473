/*
 * Profile photo and receipt helpers: the picked image is scaled down and sent as a JPEG data URI,
 * and a receipt opens through openReceipt with its failure handed to the caller.
 */
package ci.notedeclasse

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Reads the image at uri and returns it as "data:image/jpeg;base64,…", at most 512 px wide. */
fun encodeImage(context: Context, uri: Uri): String {
    val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IllegalArgumentException("image")
    val scaled = if (bitmap.width > 512) Bitmap.createScaledBitmap(bitmap, 512, bitmap.height * 512 / bitmap.width, true) else bitmap
    val out = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
    return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

fun upload(scope: CoroutineScope, api: Api, onUpdated: (JSONObject) -> Unit, busy: MutableState<Boolean>, error: MutableState<String?>, image: String) {
    scope.launch {
        try { onUpdated(api.obj("/profile/photo", json("image" to image))) }
        catch (e: Exception) { error.value = e.message }
        finally { busy.value = false }
    }
}

fun payFee(scope: CoroutineScope, context: Context, vault: SessionVault, p: JSONObject, onError: (String) -> Unit) {
    scope.launch {
        val error = mutableStateOf<String?>(null)
        openReceipt(context, vault, p, error)
        error.value?.let(onError)
    }
}
