/*
 * Turns a logo source into an ImageBitmap: inline data URIs are Base64-decoded after the comma,
 * https URLs are downloaded with 8-second timeouts, and anything else yields null.
 */
package ci.notedeclasse

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.URL

internal suspend fun loadSchoolLogo(source: String): ImageBitmap? =
    runCatching {
        val bytes = when {
            source.startsWith("data:") ->
                Base64.decode(source.substringAfter(","), Base64.DEFAULT)
            // Remote logos are read up to 500 000 bytes only.
            source.startsWith("https://") ->
                URL(source).openConnection().apply { connectTimeout = 8000; readTimeout = 8000 }.getInputStream().use { it.readNBytes(500_000) }
            else -> return@runCatching null
        }
        // Undecodable bytes or any thrown error, such as a timeout, also yield null through
        // getOrNull.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }.getOrNull()
