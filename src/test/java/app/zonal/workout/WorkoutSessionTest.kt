/*
 * Runs WorkoutSession directly against a hand-fed heart-rate flow and in-memory sinks, with both
 * clock readings taken from the coroutine test scheduler. The tests pin down signal loss, pausing,
 * sample recording and zone warnings. Each test builds its session through session, which starts
 * it and lets its collectors subscribe. Time then moves only through beat, advanceTimeBy and
 * runCurrent, so every timestamp in the assertions is exact.
 */
package app.zonal.workout

import android.app.Application
import app.zonal.coaching.HrWarning
import app.zonal.core.Clock
import app.zonal.data.db.ExerciseType
import app.zonal.data.db.SessionEventType
import app.zonal.data.db.SessionStatus
import app.zonal.hr.HeartRateSource
import app.zonal.hr.HrConnectionState
import app.zonal.hr.HrReading
import app.zonal.hr.SensorContact
import app.zonal.plan.Timeline
import app.zonal.plan.TimelineStep
import app.zonal.zones.ZoneSet
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The session's rules on virtual time: the clock is the test scheduler's. Under the Android host,
 * since runTest looks at Dispatchers.Main, which is Android's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@OptIn(ExperimentalCoroutinesApi::class)
class WorkoutSessionTest {
    /**
     * Boundaries z1Low to z5High. Zone 2 spans 120 to 139, which places a 130 reading in zone 2
     * and sets the step targets in the warning test.
     */
    private val zones = ZoneSet(100, 120, 140, 160, 180, 200)
    /**
     * An emit with no subscriber is lost, so session runs the scheduler before any beat; the
     * buffer lets emit return without waiting for the collector.
     */
    private val readings = MutableSharedFlow<HrReading>(extraBufferCapacity = 16)
    /**
     * Always reports connected and ignores start and stop, so only readings drive the session.
     */
    private val source = object : HeartRateSource {
        override val readings = this@WorkoutSessionTest.readings
        override val connectionState = MutableStateFlow(HrConnectionState.CONNECTED)
        override fun start() = Unit
        override fun stop() = Unit
    }
    private val events = mutableListOf<RecordedEvent>()
    private val samples = mutableListOf<RecordedSample>()
    private val spoken = mutableListOf<Pair<HrWarning, Int>>()

    private fun TestScope.session(timeline: Timeline? = null): WorkoutSession {
        val clock = object : Clock {
            override fun elapsedRealtimeMs() = testScheduler.currentTime
            // Wall time is a fixed offset plus virtual time, so the stop time in the third test is
            // that offset plus 18_000.
            override fun wallClockMs() = 1_700_000_000_000L + testScheduler.currentTime
        }
        val sink = object : SampleSink {
            override suspend fun onSamples(samples: List<RecordedSample>, activeMs: Long) {
                this@WorkoutSessionTest.samples += samples
            }
        }
        // backgroundScope is cancelled when runTest ends, so the session's loops need no stopping.
        return WorkoutSession(
            source, clock, zones, sink, EventSink { events += it }, backgroundScope,
            timeline = timeline,
            onSpokenWarning = { warning, zone -> spoken += warning to zone },
        ).also {
            // 7 becomes the session id carried into state and into WorkoutStop.
            it.start(7)
            runCurrent()
        }
    }

    /** One reading a second for [seconds] seconds; null bpm sends a reading without skin contact. */
    private suspend fun TestScope.beat(seconds: Int, bpm: Int?) = repeat(seconds) {
        // Each reading is stamped with the current virtual time, then a second passes. beat(n)
        // therefore sends readings at t, t+1 s and so on, and leaves the clock n seconds later.
        val now = testScheduler.currentTime
        val contact = if (bpm == null) SensorContact.NOT_DETECTED else SensorContact.DETECTED
        readings.emit(HrReading(bpm, now, 1_700_000_000_000L + now, contact))
        runCurrent()
        advanceTimeBy(1_000)
        runCurrent()
    }

    private fun types() = events.map { it.type }

    @Test
    fun signalIsLostAfterFiveQuietSecondsAndRestoredByAValidReading() = runTest {
        val session = session()
        // With no reading at all, the signal still holds at 4 s and is lost at 5 s.
        advanceTimeBy(4_000); runCurrent()
        assertFalse(session.state.value.signalLost)
        advanceTimeBy(1_000); runCurrent()
        assertTrue(session.state.value.signalLost)
        assertEquals(listOf(SessionEventType.SIGNAL_LOST), types())

        // A valid 130 at 5 s restores the signal and falls in zone 2.
        beat(1, 130)
        assertFalse(session.state.value.signalLost)
        assertEquals(130, session.state.value.currentBpm)
        assertEquals(2, session.state.value.currentZone)
        assertEquals(listOf(SessionEventType.SIGNAL_LOST, SessionEventType.SIGNAL_RESTORED), types())

        // A reading without contact blanks the bpm; no valid reading for 5 s is a loss again.
        beat(1, null)
        assertNull(session.state.value.currentBpm)
        // The no-contact readings from 6 s onward do not reset the quiet timer: the last valid
        // reading was at 5 s, so the loss comes at 10 s.
        beat(4, null)
        assertTrue(session.state.value.signalLost)
        assertEquals(SessionEventType.SIGNAL_LOST, types().last())
        assertEquals(listOf(5_000L, 5_000L, 10_000L), events.map { it.elapsedMs })
    }

    @Test
    fun aLossThatBeginsDuringAPauseIsRecordedOnceAfterResume() = runTest {
        val session = session()
        beat(2, 130)
        // pause returns its event rather than passing it to the EventSink. The sink stays empty
        // through the paused 8 s, even though state already shows the loss.
        assertEquals(SessionEventType.PAUSE, session.pause()?.type)
        advanceTimeBy(8_000); runCurrent()
        assertTrue(session.state.value.signalLost)
        assertTrue(events.isEmpty())

        // Active time stopped at 2_000 at the pause, so both the resume and the delayed loss carry
        // 2_000, and the loss is recorded just once.
        val resumed = session.resume()
        assertEquals(SessionEventType.RESUME, resumed?.type)
        assertEquals(2_000L, resumed?.elapsedMs)
        assertEquals(listOf(SessionEventType.SIGNAL_LOST), types())
        assertEquals(2_000L, events.single().elapsedMs)
    }

    @Test
    fun pausedTimeAndPausedReadingsStayOutOfTheRecording() = runTest {
        val session = session()
        // Readings at 0 to 5 s are kept; the ten 150 readings sent while paused are not, so no
        // sample exceeds 140.
        beat(6, 120)
        session.pause()
        beat(10, 150)
        assertTrue(session.state.value.paused)
        assertEquals(6_000L, session.state.value.activeMs)
        session.resume()
        beat(2, 125)

        // Stopped at virtual 18 s with 8_000 active ms, and the wall end is the offset plus
        // 18_000. The 8 matches the eight samples kept, at active 0 to 7_000.
        val stop = session.stop()
        assertEquals(WorkoutStop(7, 8_000, 1_700_000_018_000L, 8), stop)
        assertEquals(listOf(0L, 1_000L, 2_000L, 3_000L, 4_000L, 5_000L, 6_000L, 7_000L), samples.map { it.elapsedMs })
        assertTrue(samples.none { it.bpm > 140 })
        assertEquals(SessionStatus.COMPLETED, session.state.value.status)
        assertEquals(8_000L, session.state.value.activeMs)
        assertEquals(7L, session.state.value.sessionId)
    }

    @Test
    fun aWarningComesAfterTheStepGraceCountingActiveTimeOnlyAndRepeatsAMinuteLater() = runTest {
        // A 300 s step whose fourth argument, 2, yields the zone-2 targets 120 to 139.
        val step = TimelineStep(0, "Steady", 300_000, 2, null, null, null, null, 0)
        val session = session(Timeline(listOf(step), 300_000, ExerciseType.RUNNING))
        assertEquals(listOf(SessionEventType.STEP_START), types())
        assertEquals(0, session.state.value.stepIndex)
        assertEquals(120, session.state.value.targetLowBpm)
        assertEquals(139, session.state.value.targetHighBpm)

        beat(30, 170)
        // Paused time is no part of the step's first minute, and a pause hides the warning.
        session.pause()
        beat(40, 170)
        assertNull(session.state.value.hrWarning)
        session.resume()
        // After 30 + 29 active seconds there is no warning yet. The 60th active second brings the
        // first one, with 300_000 - 60_000 = 240_000 ms of the step left.
        beat(29, 170)
        assertTrue(spoken.isEmpty())
        assertNull(session.state.value.hrWarning)
        beat(1, 170)
        assertEquals(listOf(HrWarning.ABOVE to 2), spoken)
        assertEquals(HrWarning.ABOVE, session.state.value.hrWarning)
        assertEquals(240_000L, session.state.value.stepRemainingMs)

        // The warning repeats only after 60 more seconds above target: none at 59 s, one at 60 s.
        beat(59, 170)
        assertEquals(1, spoken.size)
        beat(1, 170)
        assertEquals(2, spoken.size)
    }
}
