/*
 * Opens a payment's receipt PDF through openPdf, and any failure message goes into error.
 */
package ci.notedeclasse

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun openReceipt(
    context: Context, vault: SessionVault, p: JSONObject, error: MutableState<String?>,
) {
    try {
        // getString throws when "id" is missing, and that failure is reported through error as
        // well.
        openPdf(context, vault, "/parent/payments/${p.getString("id")}/receipt", "recu-${p.optString("receipt_no")}.pdf")
    } catch (e: Exception) { error.value = e.message }
}
