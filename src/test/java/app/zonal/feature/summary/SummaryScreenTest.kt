/*
 * Checks that the summary screen reads a stored workout back from the real workout repository. It
 * must show the plan name, the saved badge, the duration line, the heart-rate figures and the time
 * per zone, and an unknown id must get a not-found message. The session is written through
 * createSession, appendSamples and addEvent before the screen composes, so the screen only has to
 * load it.
 */
package app.zonal.feature.summary

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import app.zonal.ZonalApplication
import app.zonal.data.db.HrSampleEntity
import app.zonal.data.db.SessionEntity
import app.zonal.data.db.SessionEventEntity
import app.zonal.data.db.SessionEventType
import app.zonal.data.db.SessionSource
import app.zonal.data.db.SessionStatus
import app.zonal.ui.theme.ZonalTheme
import app.zonal.workout.formatActiveDuration
import app.zonal.workout.formatZoneTime
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SummaryScreenTest {
    @get:Rule val compose = createComposeRule()

    private val repository = ApplicationProvider.getApplicationContext<ZonalApplication>().container.workoutRepository

    @Test
    fun showsTheFiguresAndTheTimeInZones() {
        // Starting an hour back keeps every sample and the whole 40 s span in the past.
        val start = System.currentTimeMillis() - 3_600_000
        val id = runBlocking {
            // Zone starts of 120, 140 and 160 put 130 bpm in zone 2 (120 to 139) and 170 bpm in
            // zone 4 (160 to 179). The wall span is 40 s while the active duration is only 30 s.
            val id = repository.createSession(
                SessionEntity(
                    source = SessionSource.BLE, exerciseType = null, planName = "Tempo",
                    startWallMs = start, endWallMs = start + 40_000, timeZoneId = "UTC",
                    activeDurationMs = 30_000, status = SessionStatus.COMPLETED, maxHr = 200, maxHrMethod = null,
                    z1Low = 100, z2Low = 120, z3Low = 140, z4Low = 160, z5Low = 180, z5High = 200,
                ),
            )
            // Ten seconds in zone 2 at 130 bpm, then twenty in zone 4 at 170 bpm.
            repository.appendSamples(
                (0 until 30).map { s ->
                    HrSampleEntity(sessionId = id, elapsedMs = s * 1_000L, wallClockMs = start + s * 1_000L, bpm = if (s < 10) 130 else 170, stepIndex = null)
                },
            )
            // This single pause event is what the header reports as "paused once".
            repository.addEvent(SessionEventEntity(sessionId = id, elapsedMs = 12_000, wallClockMs = start + 12_000, type = SessionEventType.PAUSE, stepIndex = null))
            id
        }
        compose.setContent { ZonalTheme { SummaryScreen(sessionId = id, showSaved = true, onBack = {}) } }

        compose.waitUntil(5_000) { compose.waitForIdle(); compose.onAllNodes(hasText("Tempo")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Saved").assertExists()
        // The total is the 40 000 ms between the start and end wall times, not the 30 000 ms
        // active duration.
        compose.onNodeWithText("${formatActiveDuration(40_000)} total · paused once").assertExists()
        // Avg, max and min heart rate: (10 × 130 + 20 × 170) / 30 = 157.
        listOf("157", "170", "130").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Time in zones").assertExists()
        // Thirty samples one second apart credit 10 s to zone 2 and 20 s to zone 4.
        compose.onNodeWithText(formatZoneTime(10)).assertExists()
        compose.onNodeWithText(formatZoneTime(20)).assertExists()
    }

    @Test
    fun anUnknownWorkoutSaysSo() {
        // No session with id 999 was written to the fresh database, so loading ends in the
        // not-found text.
        compose.setContent { ZonalTheme { SummaryScreen(sessionId = 999, showSaved = false, onBack = {}) } }
        compose.waitUntil(5_000) { compose.waitForIdle(); compose.onAllNodes(hasText("This workout could not be found.")).fetchSemanticsNodes().isNotEmpty() }
    }
}
