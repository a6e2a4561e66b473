/*
 * Runs a suspending open action with the busy flag set throughout, clearing any earlier error and
 * storing an exception's message instead of rethrowing it.
 */
package ci.notedeclasse

import androidx.compose.runtime.MutableState

/** Ouvre le bulletin en signalant l'attente et l'erreur éventuelle. */
internal class BulletinOpener(private val open: suspend () -> Unit, private val busy: MutableState<Boolean>, private val error: MutableState<String?>) {
    suspend fun run() {
        busy.value = true
        error.value = null
        try {
            open()
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            busy.value = false
        }
    }
}
