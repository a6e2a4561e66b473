/*
 * Builds the parent report-card request path from the chosen term and optional enrollment, and
 * opens it through openPdf under a term-based file name.
 */
package ci.notedeclasse

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * For term 2 and enrollment 7 the path is /parent/bulletin?term=2&enrollment_id=7 and the file is
 * bulletin-T2.pdf.
 */
suspend fun openBulletinPdf(
    context: Context,
    vault: SessionVault,
    term: MutableIntState,
    enrollment: MutableState<String?>,
) {
    // The enrollment filter is only appended when an enrollment is selected.
    openPdf(
        context,
        vault,
        "/parent/bulletin?term=${term.intValue}${enrollment.value?.let { "&enrollment_id=$it" } ?: ""}",
        "bulletin-T${term.intValue}.pdf",
    )
}
