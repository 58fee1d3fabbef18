/*
 * Drives the zones screen against the real settings repository. A birth year gives an estimated
 * max heart rate, a manual max is stored, and out-of-range entries show messages. A zone boundary
 * edit is stored and shown as a range, an out-of-order entry is rejected, and reset clears the
 * custom boundaries. Text fields are reached by their position among the editable nodes, and each
 * step waits until the stored settings or the shown text have settled.
 */
package app.zonal.feature.zones

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.zonal.ZonalApplication
import app.zonal.core.currentYear
import app.zonal.data.settings.resolveZones
import app.zonal.ui.theme.ZonalTheme
import app.zonal.zones.MaxHrMethod
import app.zonal.zones.estimateMaxHr
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZonesScreenTest {
    @get:Rule val compose = createComposeRule()

    private val container = ApplicationProvider.getApplicationContext<ZonalApplication>().container
    private val settings = container.settingsRepository
    /**
     * The year comes from the app's clock, so the expected estimate and the allowed year range
     * match what the screen uses.
     */
    private val year = container.clock.currentYear()

    @Test
    fun estimatesTakesAManualMaxRejectsBadEntriesAndEditsAndResetsABoundary() {
        // Settings outlive a test in this JVM, so the method and boundaries are set first. The
        // screen then starts from a birth-year estimate and computed zones.
        runBlocking {
            settings.setMethod(MaxHrMethod.TANAKA)
            settings.clearCustomBoundaries()
        }
        compose.setContent { ZonalTheme { ZonesScreen(onBack = {}) } }
        awaitShown("Birth year")

        // Field 0 is the birth year while the estimate method is on, and becomes the max heart
        // rate after switching to Manual.
        field(0).performTextReplacement("1986")
        awaitShown(estimateMaxHr(1986, year, MaxHrMethod.TANAKA).toString())
        field(0).performTextReplacement("3")
        // A year must fall between ten and a hundred years back, so 3 is rejected.
        awaitShown("Enter a year from ${year - 100} to ${year - 10}.")

        compose.onNodeWithText("Manual").performClick()
        field(0).performTextReplacement("181")
        compose.waitUntil(5_000) { compose.waitForIdle(); stored().method == MaxHrMethod.MANUAL && stored().knownMaxHr == 181 }
        awaitShown("181")
        field(0).performTextReplacement("99")
        awaitShown("Enter a heart rate from 100 to 230 bpm.")

        // Fields after the max: zone 1 to 5 starts (boundaries 0..4), then zone 5's end.
        val zones = resolveZones(stored(), year)!!.zones
        // The zones were read before any custom boundary existed, so they are the baseline both
        // for this edit and for the final reset.
        field(2).performTextReplacement("${zones.z2Low + 2}")
        compose.waitUntil(5_000) { compose.waitForIdle(); stored().customBoundaries?.z2Low == zones.z2Low + 2 }
        awaitShown("${zones.z2Low + 2}–${zones.z3Low - 1} bpm")
        val orderMessage = "Each zone must start higher than the one before it."
        // One below zone 1's start would put zone 2 under zone 1, which breaks the rising order.
        field(2).performTextReplacement("${zones.z1Low - 1}")
        awaitShown(orderMessage)
        // Done restores the saved value, and its message goes with the rejected entry.
        field(2).performImeAction()
        compose.waitUntil(5_000) { compose.waitForIdle(); compose.onAllNodes(hasText(orderMessage)).fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithText("Reset zones").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.waitForIdle(); stored().customBoundaries == null }
        assertEquals(zones, resolveZones(stored(), year)!!.zones)
    }

    private fun stored() = runBlocking { settings.settings.first() }

    /**
     * Indexes only nodes that accept text, so 0 is the first input field on the screen.
     */
    private fun field(index: Int): SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction())[index]

    /**
     * Leaving out editable nodes matches only displayed text, not the text that was just typed
     * into a field.
     */
    private fun awaitShown(text: String) =
        compose.waitUntil(5_000) { compose.waitForIdle(); compose.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
}
