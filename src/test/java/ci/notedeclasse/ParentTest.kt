/*
 * Signs in as a parent with the default matricule and PIN and checks the parent screens: the
 * dashboard and child switch, fees with the receipt PDF, the term report card and the timetable's
 * order. offeredPdf reads the next started activity that Robolectric's shadow recorded, so it must
 * follow the tap that offers a PDF. It checks that a chooser wraps a view intent on the content
 * URI of the file written under the cache folder.
 */
package ci.notedeclasse

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ParentTest : AppTest() {
    /** The PDF viewer that the app offered last: its file under cache/bulletins starts as a PDF. */
    private fun offeredPdf(name: String) {
        // The chooser starts some time after the tap, so this polls for up to 15 s before taking
        // the recorded intent.
        app.waitUntil(15_000) { shadowOf(app.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The URI's last segment must be the same name as the cached file read below.
        assertEquals(Uri.parse("content://ci.notedeclasse.fichiers/bulletins/$name"), view.data)
        assertEquals("application/pdf", view.type)
        assertTrue(File(app.activity.cacheDir, "bulletins/$name").readText().startsWith("%PDF"))
    }

    @Test
    fun homeShowsTheChildsDashboardAndSwitchesChild() {
        parentLogin()
        waitFor("Konan Ama Grâce")
        waitFor("Journée portes ouvertes")
        waitFor("1 absence(s) · 0 retard(s)")
        click("Devoirs")
        waitFor("Exercices 3 à 7 page 42")
        click("Accueil")
        waitFor("Konan")
        // Index 1 is the second node whose whole text is exactly the family name; tapping it picks
        // the other child.
        app.onAllNodes(hasText("Konan"), useUnmergedTree = true)[1].performClick()
        waitFor("Konan Kouadio Jean")
        waitFor("Sortie anticipée de la 5e B")
    }

    @Test
    fun feesShowTheScheduleAndOfferTheReceiptPdf() {
        parentLogin()
        click("SUIVI FINANCIER")
        // The whole family's fees: both children's instalments added up, the newest payment (the second child's) first.
        waitFor("185 000 FCFA déjà payés sur 300 000 FCFA")
        waitFor("Dont 25 000 FCFA en retard", substring = true)
        waitFor("65 000 FCFA / 90 000 FCFA")
        click("Reçu PDF")
        offeredPdf("recu-REC-2026-0015.pdf")
        // Nothing answers at this address, so the second tap must show the connection error
        // instead of a chooser.
        SessionVault(app.activity).endpoint = "http://127.0.0.1:9"
        click("Reçu PDF")
        waitFor("Connexion impossible", substring = true)
        // A back press from the fees screen must lead back to the home dashboard.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("MOYENNE GÉNÉRALE", substring = true)
    }

    @Test
    fun theReportCardOfTheTermOpensOrShowsTheRefusal() {
        parentLogin()
        click("Bulletin du trimestre 2 (PDF)")
        offeredPdf("bulletin-T2.pdf")
        click("Trimestre 3")
        click("Bulletin du trimestre 3 (PDF)")
        // The refusal appears where the user looks, and scrolling could drop a lazy item's state,
        // hence scroll = false.
        waitFor("Aucune note publiée pour ce trimestre.", scroll = false)
    }

    @Test
    fun timetableListsTheDaysSlotsByStartTime() {
        parentLogin()
        click("Emploi du temps")
        click("Lundi")
        waitFor("10:15", scroll = false)
        // The server lists Monday's 10:15 slot before its 08:00 one.
        val first = text("08:00").fetchSemanticsNode().positionInRoot.y
        val second = text("10:15").fetchSemanticsNode().positionInRoot.y
        assertTrue(first < second)
    }
}
