/*
 * Runs a whole live workout through `ActiveWorkout` and `WorkoutService`: it starts a plan, checks
 * the shown bpm, zone and step, pauses, resumes, and then checks that only a completed hold on the
 * stop button ends the session. `ActiveWorkout` sends service commands that Robolectric does not
 * run by itself, so `deliver()` must follow each action that sends one. The Compose clock is
 * stepped by hand, and the system clock is moved separately for the hold.
 */
package app.zonal.feature.live

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import app.zonal.R
import app.zonal.ZonalApplication
import app.zonal.core.currentYear
import app.zonal.data.db.ExerciseType
import app.zonal.data.db.SessionStatus
import app.zonal.plan.PlanBlock
import app.zonal.plan.PlanStep
import app.zonal.plan.WorkoutPlan
import app.zonal.ui.theme.ZonalTheme
import app.zonal.workout.WorkoutService
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class LiveScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<ZonalApplication>()
    private val container = app.container
    private val workout = container.activeWorkout
    /**
     * The service controller is built on the first `deliver()` and reused afterwards, so every
     * command reaches one service instance. `startId` numbers the commands from 1.
     */
    private var service: ServiceController<WorkoutService>? = null
    private var startId = 0

    @After
    fun tearDown() {
        // The service is destroyed and the simulated source stopped after each test, so no beats
        // carry over into the next test.
        service?.destroy()
        container.simulatedHeartRateSource.stop()
    }

    /** Plays the host's part: runs the service command ActiveWorkout has just sent. */
    private fun deliver() {
        val intent = shadowOf(app).nextStartedService
        // On the first command the service is built from the intent and created before
        // `onStartCommand` runs.
        val controller = service ?: Robolectric.buildService(WorkoutService::class.java, intent).create().also { service = it }
        controller.get().onStartCommand(intent, 0, ++startId)
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits for [condition] a frame at a time. The test clock doesn't run on by itself: the beating
     * pulse would otherwise carry the shared clock, and with it the session's time, far ahead.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) {
        compose.mainClock.advanceTimeByFrame()
        compose.waitForIdle()
        condition()
    }

    @Test
    fun showsBpmZoneAndStepPausesResumesAndAFullHoldStops() {
        shadowOf(app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
        )
        val planId = runBlocking {
            container.settingsRepository.setDemoMode(true)
            // The birth year gives the app an age to work zones from, which the wait below needs
            // before `currentZone` can be non-null.
            container.settingsRepository.setBirthYear(1990, container.clock.currentYear())
            // The plan has one block with a single ten-minute "Easy" step; the screen shows its
            // label upper-cased, as "EASY", step 1 of 1.
            container.planRepository.save(
                WorkoutPlan(name = "Steady", exerciseType = ExerciseType.RUNNING, blocks = listOf(PlanBlock(1, listOf(PlanStep("Easy", 600_000, 2))))),
            )
        }
        workout.start(planId)
        deliver()
        var stopped: Long? = null
        // Auto-advance is turned off before the content is set, so the pulse animation never moves
        // the clock except through `waitFor`.
        compose.mainClock.autoAdvance = false
        compose.setContent { ZonalTheme { LiveScreen(onStopped = { stopped = it }, onBack = {}) } }

        // Both values come from the shared state, and each must also be on screen, so the UI is
        // checked against the live data rather than fixed text.
        waitFor {
            val state = workout.state.value
            val bpm = state.currentBpm
            val zone = state.currentZone
            bpm != null && zone != null && shown(bpm.toString()) && shown(app.getString(R.string.zone_chip_number, zone))
        }
        compose.onNodeWithText(app.getString(R.string.step_position, "EASY", 1, 1)).assertExists()

        // Pause and resume each send a service command, and the state only flips after `deliver()`
        // has run it.
        compose.onNodeWithContentDescription(app.getString(R.string.action_pause)).performClick()
        deliver()
        waitFor { workout.state.value.paused && shown(app.getString(R.string.status_paused)) }
        compose.onNodeWithContentDescription(app.getString(R.string.action_resume)).performClick()
        deliver()
        waitFor { !workout.state.value.paused && !shown(app.getString(R.string.status_paused)) }

        // The id is kept before stopping, to compare with the one `onStopped` reports.
        val sessionId = workout.state.value.sessionId
        val stop = compose.onNodeWithContentDescription(app.getString(R.string.action_hold_to_stop))
        // A press that is cancelled (the finger slides off, a scroll takes it) stops nothing.
        stop.performTouchInput { down(center); cancel() }
        // The system clock moves 1.6 s for the hold timing, and the Compose clock moves 100 ms so
        // a frame runs.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_600))
        compose.mainClock.advanceTimeBy(100)
        compose.waitForIdle()
        // No service command was sent, so the cancelled press stopped nothing.
        assertNull(shadowOf(app).peekNextStartedService())
        // This time the finger stays down through the same 1.6 s and then lifts, which sends the
        // stop command.
        stop.performTouchInput { down(center) }
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_600))
        compose.mainClock.advanceTimeBy(100)
        stop.performTouchInput { up() }
        deliver()
        waitFor { stopped != null }

        assertEquals(sessionId, stopped)
        // Stopping leaves the session stored as COMPLETED.
        assertEquals(SessionStatus.COMPLETED, runBlocking { container.workoutRepository.getSession(sessionId!!)!!.status })
    }
}
