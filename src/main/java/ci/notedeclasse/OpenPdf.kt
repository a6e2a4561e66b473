/*
 * Downloads a PDF from the session's server and hands it to an installed viewer. The network work
 * runs on the IO dispatcher, with the stored token as a bearer header. The bytes are saved in a
 * cache folder and shared through a FileProvider content URI. Every failure becomes an ApiFailure:
 * HTTP errors keep their status, while network errors and a missing viewer use status 0.
 */
package ci.notedeclasse

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Télécharge un PDF avec le jeton de session puis l'ouvre dans une application PDF installée. */
suspend fun openPdf(context: Context, vault: SessionVault, path: String, fileName: String) {
    val bytes = withContext(Dispatchers.IO) {
        try {
            val connection = (URL(vault.endpoint + "/api" + path).openConnection() as HttpURLConnection).apply {
                // Redirects are not followed, so a 3xx answer falls outside 200..299 and is
                // reported as a failed download.
                instanceFollowRedirects = false
                connectTimeout = 15_000
                readTimeout = 60_000
                // The Authorization header is only added when a non-blank token is stored;
                // otherwise the request goes out without it.
                vault.read()?.optString("token").orEmpty().takeIf { it.isNotBlank() }
                    ?.let { setRequestProperty("Authorization", "Bearer $it") }
            }
            try {
                if (connection.responseCode !in 200..299)
                    // If the error body is JSON whose "detail" is a string, that text becomes the
                    // message; any other body uses the generic message.
                    throw ApiFailure(connection.responseCode, connection.errorStream?.bufferedReader()?.readText()
                        ?.let { runCatching { org.json.JSONObject(it).opt("detail") }.getOrNull() as? String }
                        ?: "Téléchargement impossible.")
                // The whole response is read into memory before anything is written to disk.
                connection.inputStream.use { it.readBytes() }
            } finally { connection.disconnect() }
        } catch (error: ApiFailure) {
            // Rethrown unchanged so an HTTP failure keeps its status and server message.
            throw error
        } catch (error: IOException) {
            // Timeouts and other I/O errors all map to status 0 with one connection message.
            throw ApiFailure(0, "Connexion impossible. Vérifiez votre accès Internet puis réessayez.")
        }
    }
    val folder = File(context.cacheDir, "bulletins").apply { mkdirs() }
    // A file with the same name overwrites the earlier download.
    val file = File(folder, fileName)
    withContext(Dispatchers.IO) { file.writeBytes(bytes) }
    // This authority must match a FileProvider that exposes the cache "bulletins" folder, or
    // getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fichiers", file)
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // NEW_TASK is set because the context may not be an Activity; any launch failure is reported
    // as a missing PDF reader.
    try { context.startActivity(Intent.createChooser(intent, "Ouvrir le bulletin").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    catch (_: Exception) { throw ApiFailure(0, "Aucune application ne peut ouvrir les PDF sur ce téléphone. Installez un lecteur PDF.") }
}
