/*
 * Checks the first screen and the notification channel created at start. It also checks that the
 * address saved in test settings is the one sign-in calls: an unreachable address fails, then the
 * stub server accepts the same typed credentials.
 */
package ci.notedeclasse

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun startShowsLoginAndTheSavedAddressIsTheOneApiCalls() {
        waitFor("Découvrir la démo")
        val manager = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(NotificationManager::class.java)
        assertNotNull(manager!!.getNotificationChannel("school_updates"))
        useServer("http://127.0.0.1:9")
        assertEquals("http://127.0.0.1:9", SessionVault(app.activity).endpoint)
        click("Personnel")
        type("Identifiant", "k.yao")
        type("Mot de passe", "prof1234")
        click("Se connecter")
        waitFor("Connexion impossible", substring = true)
        useServer()
        click("Se connecter")
        waitFor("Faire l’appel")
    }
}
