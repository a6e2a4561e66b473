package ci.notedeclasse

import androidx.compose.runtime.MutableState

/**
 * Checks that the confirmation matches, then posts the current and new passwords, and calls
 * onChanged only if the request succeeds.
 */
suspend fun changePassword(
    api: Api,
    onChanged: () -> Unit,
    busy: MutableState<Boolean>,
    newPassword: MutableState<String>,
    confirmation: MutableState<String>,
    currentPassword: MutableState<String>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        if (newPassword.value != confirmation.value) throw Exception("La confirmation ne correspond pas.")
        api.obj("/auth/password", json("current_password" to currentPassword.value, "new_password" to newPassword.value))
        onChanged()
    } catch (e: Exception) {
        // error is not cleared first, so an earlier message stays until another failure overwrites
        // it.
        error.value = e.message
    } finally {
        busy.value = false
    }
}
