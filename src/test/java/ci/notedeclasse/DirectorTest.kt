/*
 * Drives the director's screens signed in as the school head: the dashboard's figures for each
 * term, and an announcement from composing it to a family receiving it. The second test swaps the
 * stored endpoint for a local socket that accepts connections but never answers. This checks that
 * a second tap during a pending send opens no second connection. It then restores the stub server
 * and checks the notice through a direct parent sign-in.
 */
package ci.notedeclasse

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import java.net.ServerSocket
import org.junit.Assert.assertTrue
import org.junit.Test

class DirectorTest : AppTest() {
    @Test
    fun theDashboardShowsTheTermsFiguresAndReloadsForAnotherTerm() {
        staffLogin("directrice", "Palmiers2026")
        waitFor("Tableau de bord")
        waitFor("MOYENNE DE L’ÉCOLE · T2")
        waitFor("13,17 / 20")
        waitFor("49 %")
        waitFor("5 point(s) à suivre")
        waitFor("Mme Fatou Traoré")
        // Choosing another term reloads the dashboard, so the T1 heading and figures must replace
        // the T2 ones.
        click("Trimestre 1")
        waitFor("MOYENNE DE L’ÉCOLE · T1")
        waitFor("11,25 / 20")
        waitFor("Tout est à jour")
        waitFor("Moyenne de 8,05 / 20 au trimestre 1")
    }

    @Test
    fun anAnnouncementToOneClassReachesItsFamilies() {
        staffLogin("directrice", "Palmiers2026")
        click("Messages")
        waitFor("Messages aux familles")
        val send = app.onNode(hasClickAction() and hasText("Diffuser l’annonce"), useUnmergedTree = false)
        type("Titre", "Sortie au musée")
        // With a title but no message body, the send button stays disabled.
        send.assertIsNotEnabled()
        type("Message", "Départ à 8 h devant l’école.")
        send.assertIsEnabled()
        click("5e B")
        click("Diffuser l’annonce")
        waitFor("Destinataires : 1 classe(s).")
        // A server that holds the first send: a second tap meanwhile must not send it again.
        val held = ServerSocket(0).apply { soTimeout = 3_000 }
        // Only the stored address changes and the session stays signed in, so the next send goes
        // to the holding socket.
        SessionVault(app.activity).endpoint = "http://127.0.0.1:${held.localPort}"
        click("Envoyer")
        click("Envoyer")
        val first = held.accept()
        // The second accept waits up to the 3-second soTimeout, and its failure shows that the
        // double tap opened one connection only.
        assertTrue(runCatching { held.accept() }.isFailure)
        held.close(); first.close()
        // The accepted socket is closed without a reply, which makes the pending send end in the
        // connection error.
        waitFor("Connexion impossible", substring = true, scroll = false)
        SessionVault(app.activity).endpoint = server
        click("Diffuser l’annonce")
        waitFor("Destinataires : 1 classe(s).")
        click("Envoyer")
        waitFor("Message envoyé aux familles de 3 élève(s).", scroll = false)
        val parent = call("POST", "/auth/login", json("kind" to "parent", "identifier" to "CI26-0004", "password" to "2468")).getString("token")
        assertTrue(call("GET", "/notices", token = parent).toString().contains("Sortie au musée"))
    }
}
