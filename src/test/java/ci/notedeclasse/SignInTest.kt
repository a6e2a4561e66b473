/*
 * Checks each way into the app: staff by identifier and password, parents by matricule and PIN, a
 * new parent's activation, and the three demo roles. After each refusal, the tests retype fields
 * on the same screen, so every refusal must leave the form usable.
 */
package ci.notedeclasse

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun staffSignInGoesHomeByRoleAndShowsTheServersRefusals() {
        staffLogin("k.yao", "wrong")
        waitFor("Identifiant ou mot de passe incorrect.")
        type("Identifiant", "compta")
        type("Mot de passe", "compta2026")
        click("Se connecter")
        // This refusal is not about wrong credentials: the message shows and nothing is saved in
        // the vault.
        waitFor("Utilisez l’administration web pour ce compte.")
        assertNull(SessionVault(app.activity).read())
        type("Identifiant", "directrice")
        type("Mot de passe", "Palmiers2026")
        click("Se connecter")
        waitFor("Tableau de bord")
        // The director's session is stored with role school_admin, and the home screen reached is
        // the dashboard.
        assertEquals("school_admin", SessionVault(app.activity).read()!!.getJSONObject("user").getString("role"))
    }

    @Test
    fun parentLooksUpTheMatriculeThenSignsInWithThePin() {
        useServer()
        type("Matricule de l’élève", "CI26-0001")
        click("Continuer")
        waitFor("Collège Moderne Les Palmiers")
        waitFor("Konan Ama Grâce · 6e A")
        // Looking up the matricule already applies the school's colour, before any PIN is entered.
        assertEquals(Color(0xFF1F6F4A), SchoolBrand.primary)
        type("Code PIN", "12")
        click("Se connecter")
        // A PIN shorter than four digits gets its own message, distinct from the wrong-PIN refusal
        // that follows.
        waitFor("Saisissez quatre chiffres pour votre PIN.")
        type("Code PIN", "9999")
        click("Se connecter")
        waitFor("Matricule ou code PIN incorrect.")
        type("Code PIN", "1234")
        click("Se connecter")
        waitFor("MOYENNE GÉNÉRALE", substring = true)
        click("Compte")
        waitFor("Code PIN oublié ?")
    }

    @Test
    fun aNewParentActivatesWithTheCodeAndTheSamePinTwice() {
        useServer()
        type("Matricule de l’élève", "CI26-0003")
        click("Continuer")
        type("Code d’activation", "482913")
        type("Choisissez un code PIN (4 chiffres)", "5678")
        // A confirmation one digit off from the chosen PIN is refused with the mismatch message.
        type("Confirmez le code PIN", "5679")
        click("Activer mon compte")
        waitFor("Les deux PIN ne correspondent pas.")
        type("Confirmez le code PIN", "5678")
        click("Activer mon compte")
        waitFor("Bamba Aïcha")
        // The newly chosen PIN signs in directly against the server.
        val reply = call("POST", "/auth/login", json("kind" to "parent", "identifier" to "CI26-0003", "password" to "5678"))
        assertEquals("parent", reply.getJSONObject("user").getString("role"))
    }

    @Test
    fun eachDemoRoleSignsInWithTheDemoBanner() {
        useServer()
        // Each demo choice is paired with a text its home screen shows, and signing out between
        // rounds returns to the start screen.
        for ((choice, home) in listOf("Je suis parent" to "MOYENNE GÉNÉRALE", "Je suis professeur" to "Mes classes",
            "Je suis chef d’établissement" to "Tableau de bord")) {
            click("Découvrir la démo")
            click(choice)
            waitFor(home, substring = true)
            waitFor("Démonstration · école et élèves fictifs")
            click("Compte")
            click("Se déconnecter")
            waitFor("Découvrir la démo")
        }
    }
}
