/*
 * Toggles demo mode, voice coaching and the pace unit on the settings screen, and follows both
 * links. Each change is checked against the app container's settings repository, which is the one
 * the screen writes to. After each tap the test waits for the stored flow to carry the new value
 * before it checks the control.
 */
package app.zonal.feature.settings

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.zonal.ZonalApplication
import app.zonal.data.settings.PaceUnit
import app.zonal.ui.theme.ZonalTheme
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val compose = createComposeRule()

    private val settings = ApplicationProvider.getApplicationContext<ZonalApplication>().container.settingsRepository

    @Test
    fun switchesDemoModeVoiceAndPaceUnit() {
        // Known starting values fix the direction of every toggle that follows.
        runBlocking {
            settings.setDemoMode(false)
            settings.setVoiceEnabled(true)
            settings.setPaceUnit(PaceUnit.KMH)
        }
        var zones = false
        var about = false
        compose.setContent { ZonalTheme { SettingsScreen(onOpenZones = { zones = true }, onOpenAbout = { about = true }) } }

        compose.onNodeWithText("Demo mode").assertIsOff().performClick()
        // The switch is checked again only after the value is stored, so it shows the saved
        // setting, not just the tap.
        awaitStored(settings.demoMode) { it }
        compose.onNodeWithText("Demo mode").assertIsOn()

        compose.onNodeWithText("Voice coaching").performScrollTo().assertIsOn().performClick()
        awaitStored(settings.voiceSettings) { !it.enabled }
        compose.onNodeWithText("Voice coaching").assertIsOff()

        // Choosing min/km replaces the km/h set at the start.
        compose.onNodeWithText("min/km").performScrollTo().performClick()
        awaitStored(settings.paceUnit) { it == PaceUnit.MIN_PER_KM }

        compose.onNodeWithText("Heart rate zones").performClick()
        // The About row is matched by substring, since its text is not only that word.
        compose.onNodeWithText("About", substring = true).performScrollTo().performClick()
        // `runOnIdle` lets pending work finish before checking that both callbacks fired.
        compose.runOnIdle { check(zones && about) }
    }

    /**
     * Each poll, for up to five seconds, lets the UI settle and then reads the flow's current
     * first value until `done` accepts it.
     */
    private fun <T> awaitStored(flow: Flow<T>, done: (T) -> Boolean) =
        compose.waitUntil(5_000) { compose.waitForIdle(); runBlocking { done(flow.first()) } }
}
