/*
 * Drives the whole app under Robolectric through its Compose UI, reading the screen by semantics
 * and reaching repositories and the active workout through the app's container. The Compose clock
 * is held, so every wait goes through waitFor, which steps one frame and lets pending work run
 * before checking. Starting a workout only queues a service intent, so deliver builds
 * WorkoutService once and hands it each queued command. tearDown destroys that service and stops
 * the simulated source.
 */
package app.zonal

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.platform.app.InstrumentationRegistry
import app.zonal.data.db.ExerciseType
import app.zonal.plan.PlanBlock
import app.zonal.plan.PlanStep
import app.zonal.plan.WorkoutPlan
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.edit
import app.zonal.data.db.SessionStatus
import app.zonal.data.settings.settingsDataStore
import app.zonal.plan.examplePlans
import app.zonal.workout.WorkoutService
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock

/** The start end to end, through MainActivity and ZonalApplication as the app joins its parts. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ZonalAppTest {
    /**
     * Composition runs on a StandardTestDispatcher, whose queued tasks run only as the test clock
     * is advanced.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    private val app get() = compose.activity.application as ZonalApplication
    private val container get() = app.container
    /**
     * Built on the first deliver and reused, so later commands reach the same service instance.
     */
    private var service: ServiceController<WorkoutService>? = null

    /** The clock runs a frame at a time in [waitFor]: the beating pulse would otherwise carry it far ahead. */
    @Before
    fun holdTheClock() {
        compose.mainClock.autoAdvance = false
    }

    @After
    fun tearDown() {
        service?.destroy()
        container.simulatedHeartRateSource.stop()
    }

    private fun string(id: Int) = app.getString(id)

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Waits a frame at a time, so the app's coroutines run on the test's main thread. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) {
        compose.mainClock.advanceTimeByFrame()
        compose.waitForIdle()
        condition()
    }

    /** Plays the host's part: runs the service command ActiveWorkout has just sent. */
    private fun deliver() {
        waitFor { shadowOf(app).peekNextStartedService() != null }
        // nextStartedService removes the intent that peekNextStartedService only looked at, so
        // each command is handled once.
        val intent = shadowOf(app).nextStartedService
        val controller = service ?: Robolectric.buildService(WorkoutService::class.java, intent).create().also { service = it }
        // The shadow only records started services, so onStartCommand is called by hand with start
        // id 1.
        controller.get().onStartCommand(intent, 0, 1)
    }

    /** A fresh first run: the settings DataStore outlives each test's application in this JVM. */
    private fun freshSettings() {
        waitFor { container.examplePlansReady.value }
        // Waiting on examplePlansReady first lets the app's start-up work finish before the
        // settings are wiped.
        runBlocking { app.settingsDataStore.edit { it.clear() } }
    }

    /**
     * Granted on the shadow application, so the app finds the notification and Bluetooth scan and
     * connect permissions already held.
     */
    private fun grantPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
    )

    @Test
    fun firstLaunchSeedsTheExamplePlansAndShowsHomeWithFourTabs() {
        freshSettings()
        // Records a first run, then waits until the example plans are stored and the seeding flag
        // has cleared.
        container.recordFirstRun(1)
        waitFor { runBlocking { container.planRepository.hasPlans() && !container.settingsRepository.shouldSeedExamplePlans() } }

        val names = examplePlans().map { it.name }
        assertEquals(names.sorted(), runBlocking { container.planRepository.plans().first() }.map { it.name }.sorted())
        waitFor { shown(names.first()) }
        listOf(R.string.nav_home, R.string.nav_workouts, R.string.nav_history, R.string.nav_settings).forEach {
            assertTrue(shown(string(it)))
        }
    }

    /** With demo mode on, Just record opens Live, which shows the simulated heart rate. */
    private fun recordInDemoMode() {
        freshSettings()
        grantPermissions()
        runBlocking { container.settingsRepository.setDemoMode(true) }
        waitFor { shown(string(R.string.action_just_record)) }
        compose.onNodeWithText(string(R.string.action_just_record)).performClick()
        deliver()
        // Live counts as shown once the published current heart rate is non-null and its number
        // appears on screen.
        waitFor { container.activeWorkout.state.value.currentBpm?.let { shown(it.toString()) } == true }
    }

    private fun liveShown() = compose.onAllNodes(hasContentDescription(string(R.string.action_hold_to_stop))).fetchSemanticsNodes().isNotEmpty()

    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun demoJustRecordShowsLiveAndHoldingStopSavesItToSummaryAndHistory() {
        recordInDemoMode()
        // The service has built the session by now, so its id is in the published state.
        val sessionId = container.activeWorkout.state.value.sessionId!!
        val stop = compose.onNodeWithContentDescription(string(R.string.action_hold_to_stop))
        stop.performTouchInput { down(center) }
        // While the finger is down, the system clock moves 1.6 s and the Compose clock 100 ms, so
        // a frame runs before release and the press registers as a long hold.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_600))
        compose.mainClock.advanceTimeBy(100)
        stop.performTouchInput { up() }
        // The hold queued a stop command, and deliver hands it to the service built at start.
        deliver()
        waitFor { shown(string(R.string.status_saved)) }
        assertEquals(SessionStatus.COMPLETED, runBlocking { container.workoutRepository.getSession(sessionId)!!.status })

        back()
        // Home shows the simulated heart rate again, though the workout stopped that source.
        waitFor { shown(string(R.string.action_just_record)) && !shown(string(R.string.heart_rate_unavailable)) }
        compose.onNodeWithText(string(R.string.nav_history)).performClick()
        // A History row reads as some text followed by "· Just record", hence the substring match.
        waitFor { compose.onAllNodes(hasText("· " + string(R.string.action_just_record), substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theOpenLiveIntentWhileRecordingBringsLiveBack() {
        recordInDemoMode()
        // Leaving Live while recording keeps the workout going; Home then offers a way back and
        // Live's stop control is gone.
        back()
        waitFor { shown(string(R.string.action_return_to_workout)) && !liveShown() }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // The notification's tap intent, as Robolectric saved it inside the PendingIntent.
        val tap = shadowOf(notifications.single().contentIntent).savedIntent
        // The host's part: the system hands the tap to the running activity.
        val launch = compose.activity.intent
        try {
            // Delivered as a new intent to the running MainActivity; the wait then checks that
            // Live came forward.
            compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, tap) }
            waitFor { liveShown() }
        } finally {
            // ActivityScenario knows its activity by the launch intent, which MainActivity replaced.
            compose.runOnUiThread { compose.activity.intent = launch }
        }
    }

    @Test
    fun aPlanStartedFromAHomeCardShowsItsFirstStepOnLive() {
        freshSettings()
        grantPermissions()
        runBlocking {
            container.settingsRepository.setDemoMode(true)
            container.planRepository.save(
                WorkoutPlan(name = "Steady", exerciseType = ExerciseType.RUNNING, blocks = listOf(PlanBlock(1, listOf(PlanStep("Easy", 600_000, 2))))),
            )
        }
        waitFor { shown("Steady") }
        compose.onNodeWithText("Steady").performSemanticsAction(SemanticsActions.OnClick)
        deliver()
        waitFor { shown(string(R.string.step_position).format("EASY", 1, 1)) }
    }

    @Test
    fun withNoStrapAndDemoModeOffJustRecordOpensTheStrapSheet() {
        freshSettings()
        grantPermissions()
        waitFor { shown(string(R.string.action_just_record)) }
        compose.onNodeWithText(string(R.string.action_just_record)).performClick()
        waitFor { shown(string(R.string.strap_sheet_title)) }
        // No service command was queued, because the start stopped at the strap sheet.
        assertNull(shadowOf(app).peekNextStartedService())
    }
}
