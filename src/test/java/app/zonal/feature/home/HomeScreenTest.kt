/*
 * Checks two things on the home screen, using the app container's settings and workout
 * repositories, which its view model also reads. First, in demo mode a live reading and the stored
 * max heart rate line appear. Second, with two unfinished sessions the dialog can discard one and
 * then offers the other to save. Data is written before `show()`, and every check polls through
 * `waitFor`, because the view model loads and posts its results in the background.
 */
package app.zonal.feature.home

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.zonal.R
import app.zonal.ZonalApplication
import app.zonal.data.db.SessionEntity
import app.zonal.data.db.SessionSource
import app.zonal.data.db.SessionStatus
import app.zonal.ui.theme.ZonalTheme
import app.zonal.zones.MaxHrMethod
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val container = ApplicationProvider.getApplicationContext<ZonalApplication>().container

    /**
     * Only the unfinished-save callback is observed; every other action is a no-op and the strap
     * sheet starts closed.
     */
    private fun show(onUnfinishedSaved: (Long) -> Unit = {}) = compose.setContent {
        ZonalTheme {
            HomeScreen(
                onJustRecord = {},
                onStartPlan = {},
                onUnfinishedSaved = onUnfinishedSaved,
                onRequestStrapPermission = {},
                openStrapSheet = false,
                onStrapSheetOpened = {},
                onNewPlan = {},
            )
        }
    }

    /**
     * Text is read from the app's resources, so the assertions follow whatever the strings
     * currently say.
     */
    private fun string(id: Int) = compose.activity.getString(id)

    /** Waits for [condition], letting the main thread run what the view model posts to it. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }

    /**
     * Returns false instead of failing when no node matches, which `onNodeWithText` would not do,
     * so it can be polled.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun showsTheDemoHeartRateAndTheMaxHeartRateLine() {
        // The settings are written before the screen exists, so the first state the view model
        // loads already has demo mode on and a manual max of 185.
        runBlocking {
            container.settingsRepository.setDemoMode(true)
            container.settingsRepository.setKnownMaxHr(185)
            container.settingsRepository.setMethod(MaxHrMethod.MANUAL)
        }
        show()
        // Because the test does not fix the demo value, any text that parses as a whole number
        // from 40 to 220 counts; anything else becomes 0 and fails.
        val aReading = SemanticsMatcher("a heart rate") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { (it.text.toIntOrNull() ?: 0) in 40..220 }
        }
        waitFor { compose.onAllNodes(aReading).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(string(R.string.settings_demo_mode)).assertExists()
        // The expected line is the prefix joined to the formatted value, the same way the screen
        // builds it.
        compose.onNodeWithText(string(R.string.home_zones_max_prefix) + compose.activity.getString(R.string.home_zones_max_value, 185))
            .assertExists()
    }

    @Test
    fun theUnfinishedWorkoutDialogDiscardsOneAndSavesTheNext() {
        // Two in-progress sessions are created, with starts one millisecond apart.
        val ids = runBlocking { List(2) { container.workoutRepository.createSession(unfinished(1_700_000_000_000L + it)) } }
        val saved = mutableListOf<Long>()
        show(onUnfinishedSaved = { saved += it })

        waitFor { shown(string(R.string.action_discard)) }
        compose.onNodeWithText(string(R.string.action_discard)).performClick()
        // Discarding offers the other unfinished workout.
        waitFor { runBlocking { ids.count { container.workoutRepository.getSession(it) == null } } == 1 }
        waitFor { shown(string(R.string.action_save)) }
        compose.onNodeWithText(string(R.string.action_save)).performClick()
        waitFor { saved.isNotEmpty() }

        // The discarded one is whichever session no longer exists, and the saved id must be the
        // other one.
        val discarded = runBlocking { ids.single { container.workoutRepository.getSession(it) == null } }
        assertEquals(ids - discarded, saved)
        assertEquals(SessionStatus.COMPLETED, runBlocking { container.workoutRepository.getSession(saved.single())!!.status })
        // The screen is left to settle before checking that no session is still in progress and
        // that the dialog has closed.
        compose.waitForIdle()
        assertNull(runBlocking { container.workoutRepository.findInProgress() })
        compose.onNodeWithText(string(R.string.unfinished_workout_title)).assertDoesNotExist()
    }

    /**
     * A null end time and the IN_PROGRESS status are what make the session unfinished.
     */
    private fun unfinished(startWallMs: Long) = SessionEntity(
        source = SessionSource.SIMULATED, exerciseType = null, planName = null, startWallMs = startWallMs, endWallMs = null,
        timeZoneId = "UTC", activeDurationMs = 60_000L, status = SessionStatus.IN_PROGRESS, maxHr = null, maxHrMethod = null,
        z1Low = null, z2Low = null, z3Low = null, z4Low = null, z5Low = null, z5High = null,
    )
}
