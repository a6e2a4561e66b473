/*
 * Drives the teacher's screens: giving and removing homework, the roll call, creating an
 * assessment and entering marks. Each UI step is checked against the server's own state, fetched
 * through call with the session token. marks reads the server's scores for ev8 keyed by enrollment
 * id, and mark types into the first field labelled /20.
 */
package ci.notedeclasse

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class TeacherTest : AppTest() {

    /**
     * Matches in the merged tree, so a button is found by its label even when that label is a
     * child text.
     */
    private fun button(label: String) = app.onNode(hasClickAction() and hasText(label))

    /** The marks that the server keeps for ev8, by pupil. */
    private fun marks() = call("GET", "/assessments/ev8/marks", token = token()).getJSONArray("students").objects()
        .associate { it.getString("enrollment_id") to it.opt("score") }

    /** Types the mark of the first pupil, Bamba Aïcha (e3). */
    private fun mark(value: String) = app.onAllNodes(hasSetTextAction() and hasText("/20"))[0].performTextReplacement(value)

    @Test
    fun homeworkIsGivenThenRemovedAfterItsConfirmation() {
        staffLogin("k.yao", "prof1234")
        click("Donner du travail")
        waitFor("Ajouter un travail")
        button("Ajouter ce travail").assertIsNotEnabled()
        type("Intitulé", "Réciter la table de 7")
        button("Ajouter ce travail").assertIsEnabled()
        click("Ajouter ce travail")
        // The add sheet closes on success, and its title disappearing is the signal that the add
        // has finished.
        app.waitUntil(15_000) { app.onAllNodes(hasText("Ajouter un travail")).fetchSemanticsNodes().isEmpty() }
        click("Devoirs")
        waitFor("Réciter la table de 7")
        val onServer = call("GET", "/homework", token = token()).getJSONArray("items").objects()
        assertEquals("a1", onServer.single { it.optString("title") == "Réciter la table de 7" }.optString("assignment_id"))
        // The row's index in the server's list picks the matching Supprimer button, which holds
        // only while the screen keeps the server's order.
        val row = onServer.indexOfFirst { it.optString("title") == "Réciter la table de 7" }
        app.onAllNodes(hasText("Supprimer"), useUnmergedTree = true)[row].performClick()
        waitFor("Retirer « Réciter la table de 7 » ?")
        click("Retirer")
        app.waitUntil(15_000) { app.onAllNodes(hasText("Réciter la table de 7")).fetchSemanticsNodes().isEmpty() }
        assertFalse(call("GET", "/homework", token = token()).getJSONArray("items").objects().any { it.optString("title") == "Réciter la table de 7" })
    }

    @Test
    fun theRollCallSendsEachStatusAndShowsTheServersCounts() {
        staffLogin("k.yao", "prof1234")
        click("Faire l’appel")
        waitFor("Bamba Aïcha")
        // Marks the first pupil absent and the second late, then types the late pupil's minutes.
        app.onAllNodes(hasText("Absent"), useUnmergedTree = true)[0].performClick()
        app.onAllNodes(hasText("Retard"), useUnmergedTree = true)[1].performClick()
        type("Minutes de retard", "12")
        click("Enregistrer l’appel")
        waitFor("Appel enregistré : 1 absent(s), 1 retard(s).", substring = true)
    }

    @Test
    fun aNewAssessmentTakesACommaCoefficientAndRefusesZero() {
        staffLogin("k.yao", "prof1234")
        click("Saisir les notes", substring = true)
        type("Intitulé", "Devoir n°2")
        // 0 is refused with the range message, and 2,5 written with a comma is then read as 2.5.
        type("Coefficient", "0")
        click("Créer l’évaluation")
        waitFor("Le coefficient doit être compris entre 0 et 100, zéro exclu.")
        type("Coefficient", "2,5")
        click("Créer l’évaluation")
        waitFor("coef. 2,5 · T2", substring = true)
        val created = call("GET", "/teacher/dashboard", token = token()).getJSONArray("assessments").objects().single { it.optString("title") == "Devoir n°2" }
        assertEquals(2.5, created.getDouble("coefficient"), 0.0)
        assertEquals(2, created.getInt("term"))
    }

    @Test
    fun marksAreSavedAsADraftThenPublishedAndAClosedTermIsRefused() {
        staffLogin("k.yao", "prof1234")
        click("Saisir les notes", substring = true)
        click("Interrogation — Nombres décimaux")
        // The existing mark shows with a decimal comma, and the count line confirms three marks
        // for three pupils.
        waitFor("9,5")
        waitFor("3 note(s) sur 3 élève(s)")
        mark("18,5")
        // The draft save already stores 18.5 for e3 on the server, before anything is published.
        click("Brouillon")
        waitFor("Les notes ont été enregistrées.")
        assertEquals(18.5, marks()["e3"])
        click("Publier aux parents")
        waitFor("Publiée")
        // A change typed after publishing, then dropped by leaving through the arrow and
        // confirming, must not reach the server: e3 keeps 18.5.
        mark("4")
        click("←")
        waitFor("Quitter la saisie ?")
        click("Quitter")
        assertEquals(18.5, marks()["e3"])
        click("Saisir les notes", substring = true)
        click("Devoir n°1 — Fractions")
        // This assessment belongs to a closed term, and the screen warns before any change is
        // tried.
        waitFor("Ce trimestre est clôturé. Les notes ne peuvent plus être modifiées.")
        click("Publier aux parents")
        // The server's refusal shows under the screen's own notice of the closed term.
        app.waitUntil(15_000) {
            // Each poll scrolls the list back to its first item so both notices are composed; the
            // wait ends when two texts carry the closed-term wording.
            app.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            app.onAllNodes(hasText("Ce trimestre est clôturé", true)).fetchSemanticsNodes().size == 2
        }
    }
}
