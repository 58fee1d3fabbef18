/*
 * Checks that the history list shows finished workouts with their heart rate, hides a workout
 * still in progress, and reports the id of a tapped row. The data goes through the application
 * container's real repository, which is the same one `HistoryScreen` reads from, since the screen
 * takes no repository parameter.
 */
package app.zonal.feature.history

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.zonal.ZonalApplication
import app.zonal.data.db.HrSampleEntity
import app.zonal.data.db.SessionEntity
import app.zonal.data.db.SessionSource
import app.zonal.data.db.SessionStatus
import app.zonal.ui.theme.ZonalTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun listsCompletedWorkoutsAndOpensOne() {
        val repository = ApplicationProvider.getApplicationContext<ZonalApplication>().container.workoutRepository
        val now = System.currentTimeMillis()
        // `also` keeps the new session id as the block's result while one sample of 131 bpm is
        // attached to it; that is the value the row is expected to show.
        val completed = runBlocking {
            repository.createSession(session("Hill reps", now - 600_000, SessionStatus.COMPLETED)).also { id ->
                repository.appendSamples(listOf(HrSampleEntity(sessionId = id, elapsedMs = 0, wallClockMs = now, bpm = 131, stepIndex = null)))
            }
        }
        // An in-progress session with a newer start is added so that the filter, not the ordering,
        // is what keeps it off the list.
        runBlocking { repository.createSession(session("Still going", now, SessionStatus.IN_PROGRESS)) }
        var opened: Long? = null
        compose.setContent { ZonalTheme { HistoryScreen(onOpenWorkout = { opened = it }) } }

        // `waitForIdle` inside the poll lets the repository's emission reach the composition
        // before the nodes are searched, for up to five seconds.
        compose.waitUntil(5_000) { compose.waitForIdle(); compose.onAllNodes(hasText("Hill reps")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("131").assertExists()
        compose.onNodeWithText("Still going").assertDoesNotExist()
        compose.onNodeWithText("Hill reps").performClick()
        // The tap must pass back exactly the id that `createSession` returned.
        assertEquals(completed, opened)
    }

    /**
     * Every session ends five minutes after its start, with the same active time, and carries no
     * zone or max heart rate data.
     */
    private fun session(planName: String, startWallMs: Long, status: SessionStatus) = SessionEntity(
        source = SessionSource.SIMULATED, exerciseType = null, planName = planName,
        startWallMs = startWallMs, endWallMs = startWallMs + 300_000, timeZoneId = "UTC",
        activeDurationMs = 300_000, status = status, maxHr = null, maxHrMethod = null,
        z1Low = null, z2Low = null, z3Low = null, z4Low = null, z5Low = null, z5High = null,
    )
}
