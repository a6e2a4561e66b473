package ci.notedeclasse

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The host's part of a start, run with `mvn -B test -Dtest=AppLauncher`: Robolectric launches
 * MainActivity from its launcher intent and this prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule
    val app = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(AppTest.launcher())) { rule ->
        var activity: MainActivity? = null
        rule.scenario.onActivity { activity = it }
        activity!!
    }

    @Test
    fun start() {
        app.waitForIdle()
        println("NOTÉO — first screen:")
        app.onAllNodes(SemanticsMatcher("text") { it.config.contains(SemanticsProperties.Text) }, useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { println("  " + it.config[SemanticsProperties.Text].joinToString()) }
    }
}
