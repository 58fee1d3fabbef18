/*
 * Drives whole recordings through ActiveWorkout against the app's real container on Robolectric,
 * checking what gets saved, the foreground notification, the spoken cues and stray commands. Each
 * command ActiveWorkout issues is only queued as a started-service intent, so every call on
 * workout must be followed by deliver before its effect can show. Progress is observed with
 * waitUntil, which polls state from the test thread while idling the main looper by hand. Session
 * time moves only through advance, whose pacing depends on the demo readings counted by the
 * watcher that setUp launches.
 */
package app.zonal.workout

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import app.zonal.MainActivity
import app.zonal.ZonalApplication
import app.zonal.coaching.countdownAnnouncement
import app.zonal.coaching.stepAnnouncement
import app.zonal.coaching.workoutCompleteAnnouncement
import app.zonal.core.currentYear
import app.zonal.data.db.ExerciseType
import app.zonal.data.db.SessionEventType
import app.zonal.data.db.SessionSource
import app.zonal.data.db.SessionStatus
import app.zonal.data.settings.PaceUnit
import app.zonal.data.settings.resolveZones
import app.zonal.plan.PlanBlock
import app.zonal.plan.PlanStep
import app.zonal.plan.WorkoutPlan
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The recording through ActiveWorkout and the real service, repositories and demo source. The
 * host records a started service rather than running it, so [deliver] plays the host's part.
 * Session time is SystemClock's, which moves only when [advance] moves it.
 */
@RunWith(RobolectricTestRunner::class)
class WorkoutServiceTest {
    private val app = ApplicationProvider.getApplicationContext<ZonalApplication>()
    private val container get() = app.container
    private val workout get() = container.activeWorkout
    /**
     * Every service built by deliver, kept so tearDown can destroy each one; deliver reuses the
     * last one unless asked for a fresh one.
     */
    private val controllers = mutableListOf<ServiceController<WorkoutService>>()
    /**
     * Counts deliveries so each onStartCommand gets a new start id (1, 2, 3 and so on), as the
     * host would hand out.
     */
    private var startId = 0
    /**
     * Incremented by the watcher on a Default-dispatcher thread and read by advance on the test
     * thread, hence volatile.
     */
    @Volatile private var readingsSeen = 0
    private val watcher = CoroutineScope(Dispatchers.Default)

    @Before
    fun setUp() {
        // Granted up front so the notification and Bluetooth permissions read as held during the
        // run.
        shadowOf(app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
        )
        // Demo mode makes the session read from the simulated source, which the first test's
        // SIMULATED check relies on. The birth year lets resolveZones produce zones, which that
        // test unwraps with !!.
        runBlocking {
            container.settingsRepository.setDemoMode(true)
            container.settingsRepository.setBirthYear(1990, container.clock.currentYear())
        }
        // Counts every demo reading; advance compares against this count to know that a new
        // reading has arrived.
        watcher.launch { container.simulatedHeartRateSource.readings.collect { readingsSeen++ } }
    }

    @After
    fun tearDown() {
        // Destroys each built service and stops both the counting collector and the demo source,
        // so nothing keeps running past the test.
        controllers.forEach { it.destroy() }
        watcher.cancel()
        container.simulatedHeartRateSource.stop()
    }

    /** Builds the service from the command ActiveWorkout sent (once) and delivers the command. */
    private fun deliver(fresh: Boolean = false): WorkoutService {
        // nextStartedService takes the oldest queued start intent, so each deliver consumes
        // exactly one command. A service is built from it only when asked to be fresh or when none
        // exists yet; otherwise the command goes to the one already created, since the host keeps
        // a single instance.
        val intent = shadowOf(app).nextStartedService
        if (fresh || controllers.isEmpty()) controllers += Robolectric.buildService(WorkoutService::class.java, intent).create()
        val service = controllers.last().get()
        service.onStartCommand(intent, 0, ++startId)
        return service
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        // A 20 s budget (20_000_000_000 ns) measured on the real clock, because SystemClock under
        // Robolectric moves only when advance moves it.
        val end = System.nanoTime() + 20_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            // Main-thread work posted by the service and the workout runs only when the looper is
            // idled here; the short sleep lets Default-dispatcher work catch up between checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Moves session time on in steps short of a signal loss, each after a fresh demo reading. */
    private fun advance(seconds: Int) {
        var left = seconds
        while (left > 0) {
            // Each jump waits for a reading newer than the last, and no jump exceeds 3 s, so the
            // gap between readings stays under the 5 s that declares a signal loss. For example,
            // advance(7) goes: wait, +3 s, wait, +3 s, wait, +1 s.
            val seen = readingsSeen
            waitUntil("a reading") { readingsSeen > seen }
            val step = minOf(left, 3)
            ShadowSystemClock.advanceBy(Duration.ofSeconds(step.toLong()))
            left -= step
        }
        // A last reading after the final jump lets the session see the new time before the caller
        // checks state.
        val seen = readingsSeen
        waitUntil("a reading") { readingsSeen > seen }
    }

    /**
     * recording is already true straight after start, before the service has seen the command; the
     * session only reaches IN_PROGRESS once deliver has run that command.
     */
    private fun startRecording(planId: Long? = null): WorkoutService {
        workout.start(planId)
        assertTrue(workout.recording.value)
        val service = deliver()
        waitUntil("the session") { workout.state.value.status == SessionStatus.IN_PROGRESS }
        return service
    }

    /**
     * The stop takes effect only when the service receives the command, hence deliver before
     * waiting for recording to clear.
     */
    private fun stopRecording() {
        workout.stop()
        deliver()
        waitUntil("the stop") { !workout.recording.value }
    }

    /**
     * single() also fails the test unless exactly one notification is posted.
     */
    private fun notification(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

    private fun title(): String = notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun aFreeWorkoutIsRecordedPausedResumedAndSaved() = runBlocking {
        startRecording()
        val sessionId = workout.state.value.sessionId!!
        // Six active seconds, then a wait for a bpm in state, so the pause follows live readings.
        advance(6)
        waitUntil("a bpm") { workout.state.value.currentBpm != null }
        workout.pause()
        deliver()
        waitUntil("the pause") { workout.state.value.paused }
        // Twenty paused seconds with no readings; none of them may count toward active time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
        workout.resume()
        deliver()
        waitUntil("the resume") { !workout.state.value.paused }
        advance(3)
        stopRecording()

        // Stopping keeps the same session id in state.
        assertEquals(sessionId, workout.state.value.sessionId)
        val saved = container.workoutRepository.getSession(sessionId)!!
        assertEquals(SessionStatus.COMPLETED, saved.status)
        assertEquals(SessionSource.SIMULATED, saved.source)
        // 9_000 is the 6 s before the pause plus the 3 s after it; the 20 s pause is left out.
        assertEquals(9_000L, saved.activeDurationMs)
        val samples = container.workoutRepository.getSamples(sessionId)
        assertTrue(samples.isNotEmpty() && samples.all { it.elapsedMs <= 9_000L })
        // Both events carry 6_000 because elapsed time is active time, which is frozen across the
        // pause. Only pause and resume are compared, since the quiet 20 s may also leave signal
        // events.
        val events = container.workoutRepository.getEvents(sessionId).map { it.type to it.elapsedMs }
        assertEquals(
            listOf(SessionEventType.PAUSE to 6_000L, SessionEventType.RESUME to 6_000L),
            events.filter { it.first == SessionEventType.PAUSE || it.first == SessionEventType.RESUME },
        )
        // The zones in force at the start are kept on the row.
        val zones = resolveZones(container.settingsRepository.settings.first(), container.clock.currentYear())!!
        assertEquals(zones.maxHr, saved.maxHr)
        assertEquals(zones.method, saved.maxHrMethod)
        assertEquals(
            listOf(zones.zones.z1Low, zones.zones.z2Low, zones.zones.z3Low, zones.zones.z4Low, zones.zones.z5Low, zones.zones.z5High),
            listOf(saved.z1Low, saved.z2Low, saved.z3Low, saved.z4Low, saved.z5Low, saved.z5High),
        )
    }

    @Test
    fun aPlanRunRecordsItsStepsAndStepStartsAndShowsTheStep() = runBlocking {
        // One block of two steps repeated twice, so the timeline expands to Jog, Walk, Jog, Walk,
        // starting with a 6 s Jog.
        val planId = container.planRepository.save(
            WorkoutPlan(
                name = "Short",
                exerciseType = ExerciseType.RUNNING,
                blocks = listOf(PlanBlock(2, listOf(PlanStep("Jog", 6_000, 2), PlanStep("Walk", 60_000, 1)))),
            ),
        )
        startRecording(planId)
        val sessionId = workout.state.value.sessionId!!
        assertEquals(0, workout.state.value.stepIndex)
        assertEquals(listOf("Jog", "Walk", "Jog", "Walk"), workout.state.value.steps.map { it.label })
        // Six seconds finish the first Jog, so the step index moves to 1.
        advance(6)
        waitUntil("the second step") { workout.state.value.stepIndex == 1 }
        assertEquals(ExerciseType.RUNNING, workout.state.value.exerciseType)
        stopRecording()

        val saved = container.workoutRepository.getSession(sessionId)!!
        assertEquals("Short", saved.planName)
        // All four expanded steps are saved, even though the run stopped early in the first Walk.
        assertEquals(
            listOf(0 to "Jog", 1 to "Walk", 2 to "Jog", 3 to "Walk"),
            container.workoutRepository.getSteps(sessionId).map { it.stepIndex to it.label },
        )
        val starts = container.workoutRepository.getEvents(sessionId).filter { it.type == SessionEventType.STEP_START }
        // Only the two steps reached have a start event: index 0 at 0 and index 1 at 6_000 ms.
        assertEquals(listOf(0 to 0L, 1 to 6_000L), starts.map { it.stepIndex to it.elapsedMs })
    }

    @Test
    fun theNotificationShowsTheRecordingAndOpensLive() {
        val service = startRecording()
        // The service went foreground under notification id 1001.
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        // The title ends in bpm once a demo reading reaches the notification; with no clock
        // advance, the elapsed part still reads 00:00.
        waitUntil("the bpm in the notification") {
            title().endsWith("bpm")
        }
        assertTrue(title().startsWith("Recording · 00:00"))

        // The tap target is the notification's content intent, which carries ACTION_OPEN_LIVE to
        // MainActivity.
        val tap = shadowOf(notification().contentIntent).savedIntent
        assertEquals(WorkoutService.ACTION_OPEN_LIVE, tap.action)
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        // Live may take the request as soon as it is made, so its making is watched.
        val opened = CoroutineScope(Dispatchers.Unconfined).async { workout.openLive.first { it } }
        // Unconfined starts the collector at once on this thread. So "not completed" here shows
        // openLive was still false, and "completed" after create shows that starting MainActivity
        // set it.
        assertFalse(opened.isCompleted)
        Robolectric.buildActivity(MainActivity::class.java, tap).create()
        assertTrue(opened.isCompleted)
        stopRecording()
        // Stopping ends foreground mode and removes the notification.
        waitUntil("the foreground to end") { shadowOf(service).isForegroundStopped }
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun cuesReachTheSpeakerInOrder() = runBlocking {
        // A 36 s warm-up followed by a 12 s push, 48 s in all. Both countdown marks fall inside
        // the warm-up, and only the 10 s mark fits in the push.
        val planId = container.planRepository.save(
            WorkoutPlan(
                name = "Cues",
                exerciseType = ExerciseType.RUNNING,
                blocks = listOf(PlanBlock(1, listOf(PlanStep("Warm up", 36_000, 1), PlanStep("Push", 12_000, 4)))),
            ),
        )
        startRecording(planId)
        // Looked up on every use, so it always reads the latest TextToSpeech instance.
        val tts = { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()) }
        // The engine's part: the workout's speaker is the last one made.
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        // The engine's stand-in reports each utterance done on the main looper.
        fun heard(count: Int) = waitUntil("$count cues") { tts().spokenTextList.size >= count }
        // The first cue, the warm-up step, is spoken at the start once the engine reports ready.
        heard(1)
        advance(6) // 30 s left of the warm-up
        heard(2)
        // advance moves in 3 s jumps, so the 10 s mark is crossed between 12 s and 9 s left; the
        // cue still names 10_000.
        advance(21) // 9 s left
        heard(3)
        advance(9) // the push
        heard(4)
        advance(3) // 9 s left
        heard(5)
        advance(9) // the end
        heard(6)
        stopRecording()

        // The expected text comes from the same announcement builders, so the test checks which
        // cues are spoken and in what order, not their wording.
        val steps = listOf(
            stepAnnouncement(ExerciseType.RUNNING, "Warm up", 36_000, 1, null, null, null, null, false, PaceUnit.KMH),
            stepAnnouncement(ExerciseType.RUNNING, "Push", 12_000, 4, null, null, null, null, true, PaceUnit.KMH),
        )
        assertEquals(
            listOf(
                steps[0], countdownAnnouncement(30_000, "Push"), countdownAnnouncement(10_000, "Push"),
                steps[1], countdownAnnouncement(10_000, null), workoutCompleteAnnouncement(),
            ),
            tts().spokenTextList,
        )
        // The last utterance was queued with QUEUE_FLUSH, so a new cue replaces any still waiting
        // in the queue.
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts().queueMode)
    }

    @Test
    fun aCommandWithNoWorkoutLeavesNoForegroundNotification() {
        // Pause, resume and stop are each sent while nothing is recording.
        for (send in listOf(workout::pause, workout::resume, workout::stop)) {
            send()
            // A fresh service each time, since the previous one has stopped itself. Each must stop
            // itself, leave no notification behind and leave recording off.
            val service = deliver(fresh = true)
            waitUntil("the service to stop") { shadowOf(service).isStoppedBySelf }
            assertTrue(shadowOf(service).isForegroundStopped)
            assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
            assertFalse(workout.recording.value)
        }
    }
}
