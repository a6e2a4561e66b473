/*
 * Drives the account screen of a signed-in staff member through the AppTest helpers: changing the
 * password, replacing the profile photo, and signing out without Firebase. Each test signs in,
 * opens "Compte", and checks the result on screen and, for the photo, on the stub server through
 * call and token. The image picker is answered by hand. pick takes the activity's next
 * started-for-result request from the Robolectric shadow and hands it a result.
 */
package ci.notedeclasse

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import com.google.firebase.FirebaseApp
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {
    @Test
    fun thePasswordChangesOnlyWithTheRightCurrentOneAndMatchingConfirmation() {
        staffLogin("k.yao", "prof1234")
        click("Compte")
        type("Mot de passe actuel", "prof1234")
        type("Nouveau mot de passe", "tableau2027")
        // The confirmation differs from the new password, so the first refusal comes from the
        // mismatch alone.
        type("Confirmer le nouveau mot de passe", "tableau2028")
        click("Modifier et me reconnecter")
        waitFor("La confirmation ne correspond pas.", scroll = false)
        type("Confirmer le nouveau mot de passe", "tableau2027")
        // The confirmation is now right but the current password is wrong, so each refusal is seen
        // on its own.
        type("Mot de passe actuel", "prof9999")
        click("Modifier et me reconnecter")
        waitFor("Mot de passe actuel incorrect.", scroll = false)
        type("Mot de passe actuel", "prof1234")
        click("Modifier et me reconnecter")
        // A successful change ends the session and goes back to the start screen. Signing in again
        // with the new password shows the change took effect.
        waitFor("Découvrir la démo")
        staffLogin("k.yao", "tableau2027")
        waitFor("Mathématiques — 6e A")
    }

    @Test
    fun thePickedPhotoIsSentAndShownOrItsFailureIsShown() {
        staffLogin("k.yao", "prof1234")
        click("Compte")
        val picture = File(app.activity.cacheDir, "photo.png")
        // Writes an 800×600 PNG into the activity's cache so the picker can be given a file URI.
        ImageIO.write(BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", picture)
        pick(Uri.fromFile(picture))
        app.waitUntil(15_000) { app.onAllNodes(hasContentDescription("M. Koffi Yao")).fetchSemanticsNodes().isNotEmpty() }
        // The stored photo is read back straight from the server. It must be a JPEG data URL even
        // though a PNG was picked.
        assertTrue(call("GET", "/profile", token = token()).getString("photo").startsWith("data:image/jpeg;base64,"))
        // Points the app at a local port that does not answer, so the second upload fails and its
        // error message must appear.
        SessionVault(app.activity).endpoint = "http://127.0.0.1:9"
        pick(Uri.fromFile(picture))
        waitFor("Connexion impossible", substring = true, scroll = false)
    }

    /** Answers the image picker that "Changer la photo" opens with the given picture. */
    private fun pick(picture: Uri) {
        click("Changer la photo")
        // The tap must have started an ACTION_GET_CONTENT request for a result. The same intent is
        // then answered with RESULT_OK on the UI thread.
        val request = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        app.runOnUiThread { shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picture)) }
        app.waitForIdle()
    }

    @Test
    fun withoutAFirebaseProjectNoPushServiceStartsAndSignOutStillWorks() {
        staffLogin("k.yao", "prof1234")
        waitFor("Mathématiques — 6e A")
        // Signing in must not have set up any Firebase app, yet signing out still returns to the
        // start screen.
        assertTrue(FirebaseApp.getApps(app.activity).isEmpty())
        click("Compte")
        click("Se déconnecter")
        waitFor("Découvrir la démo")
    }
}
