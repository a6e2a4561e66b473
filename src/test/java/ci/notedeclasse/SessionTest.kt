/*
 * Checks what holds when the server goes away: cached data after a restart, and a sign-out that
 * depends on reaching the server. Each test switches the stored endpoint to an address where
 * nothing answers and then back to the stub server partway through.
 */
package ci.notedeclasse

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class SessionTest : AppTest() {
    private val dead = "http://127.0.0.1:9"

    @Test
    fun withTheServerGoneARestartShowsTheCachedDataAndReloadBringsItBack() {
        staffLogin("k.yao", "prof1234")
        waitFor("Mathématiques — 6e A")
        SessionVault(app.activity).endpoint = dead
        // Recreating the activity starts it again from the stored session; with the server down,
        // the screen shows cached data and an offline banner.
        app.activityRule.scenario.recreate()
        waitFor("Hors ligne · données du ", substring = true)
        waitFor("Connexion impossible", substring = true)
        waitFor("Mathématiques — 6e A")
        SessionVault(app.activity).endpoint = server
        // Adds homework directly on the server so the retry can be seen to fetch fresh data.
        call("POST", "/homework", json("assignment_id" to "a1", "title" to "Lire le chapitre 5", "due" to "2027-02-01"), token())
        click("Réessayer")
        click("Devoirs")
        waitFor("Lire le chapitre 5")
        assertEquals(0, app.onAllNodes(androidx.compose.ui.test.hasText("Hors ligne", true)).fetchSemanticsNodes().size)
        call("POST", "/__reset")
        // After the server reset, reloading must return to the start screen and clear the stored
        // session.
        click("Recharger les données")
        waitFor("Découvrir la démo")
        assertNull(SessionVault(app.activity).read())
    }

    @Test
    fun signOutKeepsTheSessionWhileTheServerIsUnreachableThenClearsEverything() {
        parentLogin()
        waitFor("MOYENNE GÉNÉRALE", substring = true)
        assertNotEquals(Color(0xFF4338CA), SchoolBrand.primary)
        val token = token()
        click("Compte")
        SessionVault(app.activity).endpoint = dead
        // With the server unreachable, sign-out fails and the session stays stored.
        click("Se déconnecter")
        waitFor("Déconnexion serveur impossible. Réessayez avec une connexion Internet.")
        assertNotNull(SessionVault(app.activity).read())
        SessionVault(app.activity).endpoint = server
        click("Se déconnecter")
        waitFor("Découvrir la démo")
        assertNull(SessionVault(app.activity).read())
        assertNull(OfflineCache(app.activity).load("parent.dashboard"))
        // A completed sign-out also clears the offline cache and restores the default brand
        // colour, and the server then refuses the old token.
        assertEquals(Color(0xFF4338CA), SchoolBrand.primary)
        assertEquals("Session expirée. Reconnectez-vous.", call("GET", "/profile", token = token).getString("detail"))
    }
}
