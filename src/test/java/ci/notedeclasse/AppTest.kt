package ci.notedeclasse

import android.content.Intent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.IdlingResource
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Base of the tests that drive MainActivity, started from its launcher intent, against the stub server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = System.getenv("STUB_SERVER") ?: "http://127.0.0.1:8787"

    @get:Rule
    val app = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(launcher())) { rule ->
        var activity: MainActivity? = null
        rule.scenario.onActivity { activity = it }
        activity!!
    }

    @Before
    fun resetServer() {
        // State written outside composition waits for Compose's global snapshot manager, which under
        // Robolectric now and then stops for good; each idle check hands the changes on itself.
        app.registerIdlingResource(object : IdlingResource {
            override val isIdleNow: Boolean get() = true.also { Snapshot.sendApplyNotifications() }
        })
        call("POST", "/__reset")
        // FileProvider keeps each authority's folders for the process; every test has its own cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** The signed-in session's token, for calls straight to the stub server. */
    fun token(): String = SessionVault(app.activity).read()!!.getString("token")

    /** A call straight to the stub server, to set up or check its state. */
    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val connection = URL("$server/api$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return stream.bufferedReader().readText().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
    }

    fun text(value: String, substring: Boolean = false): SemanticsNodeInteraction =
        app.onNode(hasText(value, substring), useUnmergedTree = true)

    /** Without scroll, for a text that comes where the user looks: scrolling away drops a lazy item's state. */
    fun waitFor(value: String, substring: Boolean = false, timeout: Long = 15_000, scroll: Boolean = true) = try {
        app.waitUntil(timeout) { shown(value, substring) || scroll && scrollTo(value, substring) }
    } catch (e: ComposeTimeoutException) { throw AssertionError("« $value » not shown; the screen shows: ${screen()}") }

    private fun shown(value: String, substring: Boolean): Boolean {
        // A change the test made itself (a back press) is handed on before Compose is asked to idle.
        app.runOnUiThread { Snapshot.sendApplyNotifications() }
        return app.onAllNodes(hasText(value, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Scrolls the lazy lists until the text is composed, since they leave out the items off screen. */
    private fun scrollTo(value: String, substring: Boolean): Boolean {
        val lists = app.onAllNodes(hasScrollToNodeAction())
        for (i in 0 until lists.fetchSemanticsNodes().size) runCatching { lists[i].performScrollToNode(hasText(value, substring)) }
        return shown(value, substring)
    }

    /** Every text on the screen, to tell what a failing test saw. */
    fun screen(): String = app.onAllNodes(SemanticsMatcher("text") { it.config.contains(SemanticsProperties.Text) }, useUnmergedTree = true)
        .fetchSemanticsNodes().joinToString(" | ") { it.config[SemanticsProperties.Text].joinToString() }

    fun click(value: String, substring: Boolean = false) {
        waitFor(value, substring)
        val node = app.onAllNodes(hasText(value, substring), useUnmergedTree = true)[0]
        runCatching { node.performScrollTo() }
        node.performClick()
        app.waitForIdle()
    }

    fun type(label: String, value: String) {
        waitFor(label)
        val field = app.onNode(hasSetTextAction() and hasText(label, substring = true))
        runCatching { field.performScrollTo() }
        field.performTextReplacement(value)
    }

    /** Points the app at the stub server through "Configuration de test". */
    fun useServer(address: String = server) {
        click("Configuration de test")
        type("Adresse du serveur", address)
        click("Enregistrer")
    }

    fun staffLogin(identifier: String, password: String) {
        useServer()
        click("Personnel")
        type("Identifiant", identifier)
        type("Mot de passe", password)
        click("Se connecter")
    }

    fun parentLogin(matricule: String = "CI26-0001", pin: String = "1234") {
        useServer()
        type("Matricule de l’élève", matricule)
        click("Continuer")
        type("Code PIN", pin)
        click("Se connecter")
    }

    companion object {
        fun launcher(): Intent = ApplicationProvider.getApplicationContext<android.content.Context>().let {
            it.packageManager.getLaunchIntentForPackage(it.packageName)!!
        }
    }
}
