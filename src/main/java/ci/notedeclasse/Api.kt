/*
 * Talks JSON to the school server at SessionVault.endpoint + "/api", with the stored token as a
 * bearer header. Every failure becomes an ApiFailure: HTTP errors keep their status and the
 * server's "detail" text, network errors use status 0, as openPdf does for PDFs.
 */
package ci.notedeclasse

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ApiFailure(val status: Int, message: String) : Exception(message)

/** Builds a JSON object from pairs; null values are sent as JSON null. */
fun json(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { pairs.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }

class Api(val vault: SessionVault) {
    /** Sends body as POST (or method) and returns the JSON answer; no body means GET. */
    suspend fun obj(path: String, body: JSONObject? = null, method: String? = null): JSONObject = withContext(Dispatchers.IO) {
        try {
            val connection = (URL(vault.endpoint + "/api" + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method ?: if (body != null) "POST" else "GET"
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("Accept", "application/json")
                vault.read()?.optString("token").orEmpty().takeIf { it.isNotBlank() }
                    ?.let { setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toString().toByteArray()) }
                }
            }
            try {
                if (connection.responseCode !in 200..299)
                    throw ApiFailure(connection.responseCode, connection.errorStream?.bufferedReader()?.readText()
                        ?.let { runCatching { JSONObject(it).opt("detail") }.getOrNull() as? String }
                        ?: "Le serveur a répondu par une erreur (${connection.responseCode}).")
                val text = connection.inputStream.bufferedReader().readText()
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } finally { connection.disconnect() }
        } catch (error: IOException) {
            throw ApiFailure(0, "Connexion impossible. Vérifiez votre accès Internet puis réessayez.")
        }
    }
}
