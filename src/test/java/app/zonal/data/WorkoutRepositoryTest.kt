/*
 * Drives WorkoutRepository over a fresh in-memory Room database: a session row is created with its
 * steps, samples and events are appended while it runs, and it is then completed, saved from an
 * unfinished state, discarded or deleted. Reads come back ordered by step index and elapsed time,
 * and the zone boundaries stored on the session row rebuild the ZoneSet it was recorded with.
 */
package app.zonal.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.zonal.data.db.HrSampleEntity
import app.zonal.data.db.SessionEntity
import app.zonal.data.db.SessionEventEntity
import app.zonal.data.db.SessionEventType
import app.zonal.data.db.SessionSource
import app.zonal.data.db.SessionStatus
import app.zonal.data.db.SessionStepEntity
import app.zonal.data.db.ZonalDatabase
import app.zonal.data.db.savedZones
import app.zonal.zones.MaxHrMethod
import app.zonal.zones.ZoneSet
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WorkoutRepositoryTest {
    private lateinit var database: ZonalDatabase
    private lateinit var repository: WorkoutRepository

    @Before
    fun setUp() {
        database = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), ZonalDatabase::class.java).build()
        repository = WorkoutRepository(database)
    }

    @After
    fun tearDown() = database.close()

    /**
     * An in-progress session with its zone boundaries copied into its own columns; savedZones()
     * reads them back as a ZoneSet.
     */
    private fun session(startWallMs: Long, activeDurationMs: Long = 0) = SessionEntity(
        source = SessionSource.SIMULATED, exerciseType = null, planName = "Intervals",
        startWallMs = startWallMs, endWallMs = null, timeZoneId = "Europe/Berlin",
        activeDurationMs = activeDurationMs, status = SessionStatus.IN_PROGRESS,
        maxHr = 190, maxHrMethod = MaxHrMethod.MANUAL,
        z1Low = 95, z2Low = 114, z3Low = 133, z4Low = 152, z5Low = 171, z5High = 190,
    )

    private fun sample(sessionId: Long, elapsedMs: Long, bpm: Int) =
        HrSampleEntity(sessionId = sessionId, elapsedMs = elapsedMs, wallClockMs = 1_000_000 + elapsedMs, bpm = bpm, stepIndex = 0)

    private fun step(index: Int, label: String) =
        SessionStepEntity(0, index, label, 60_000, 2, null, null, null, null)

    @Test
    fun sessionIsRecordedCompletedAndReadBack() = runBlocking {
        // Steps and, below, samples go in out of order and are read back sorted by index and by
        // elapsed time.
        val id = repository.createSession(session(1_000_000), listOf(step(1, "Work"), step(0, "Warm-up")))
        repository.appendSamples(listOf(sample(id, 2_000, 120), sample(id, 1_000, 110)))
        // An empty batch is accepted and adds nothing.
        repository.appendSamples(emptyList())
        repository.addEvent(SessionEventEntity(sessionId = id, elapsedMs = 1_500, wallClockMs = 1_001_500, type = SessionEventType.PAUSE, stepIndex = null))
        repository.updateActiveDuration(id, 1_800)
        // Completing replaces the 1 800 ms from the interim update with 2 000 ms.
        repository.completeSession(id, endWallMs = 1_003_000, activeMs = 2_000)

        val stored = repository.getSession(id)!!
        assertEquals(SessionStatus.COMPLETED, stored.status)
        assertEquals(1_003_000L, stored.endWallMs)
        assertEquals(2_000L, stored.activeDurationMs)
        assertEquals(ZoneSet(95, 114, 133, 152, 171, 190), stored.savedZones())
        assertEquals(listOf(110, 120), repository.getSamples(id).map { it.bpm })
        assertEquals(listOf(SessionEventType.PAUSE), repository.getEvents(id).map { it.type })
        assertEquals(listOf("Warm-up", "Work"), repository.getSteps(id).map { it.label })
        // Only completed sessions are observed, and none is left in progress.
        assertEquals(listOf(id), repository.observeCompletedSessions().first().map { it.id })
        assertNull(repository.findInProgress())

        // Deleting the session takes its samples, events and steps with it.
        repository.deleteSession(id)
        assertNull(repository.getSession(id))
        assertTrue(repository.getSamples(id).isEmpty())
        assertTrue(repository.getEvents(id).isEmpty())
        assertTrue(repository.getSteps(id).isEmpty())
    }

    @Test
    fun unfinishedSessionIsFoundSavedFromItsLastSampleAndDiscarded() = runBlocking {
        val older = repository.createSession(session(1_000_000, activeDurationMs = 90_000))
        val newer = repository.createSession(session(2_000_000, activeDurationMs = 90_000))
        // With two sessions in progress, the one with the later start, 2 000 000, is returned.
        assertEquals(newer, repository.findInProgress()?.id)

        // Recovery takes the sample with the largest elapsed time, 95 000, although it was not
        // appended last.
        repository.appendSamples(listOf(sample(newer, 95_000, 150), sample(newer, 40_000, 130)))
        assertTrue(repository.saveUnfinished(newer))
        val saved = repository.getSession(newer)!!
        assertEquals(SessionStatus.COMPLETED, saved.status)
        // The end is that sample's wall clock, 1 000 000 + 95 000, and the active duration becomes
        // its 95 000 ms in place of the stored 90 000.
        assertEquals(1_095_000L, saved.endWallMs)
        assertEquals(95_000L, saved.activeDurationMs)
        // A completed session is neither saved again nor discarded.
        assertFalse(repository.saveUnfinished(newer))
        repository.discardUnfinished(newer)
        assertEquals(SessionStatus.COMPLETED, repository.getSession(newer)?.status)

        // With the newer session completed, the older in-progress one is found next.
        assertEquals(older, repository.findInProgress()?.id)
        repository.discardUnfinished(older)
        // Discarding an in-progress session deletes its row.
        assertNull(repository.getSession(older))
        assertNull(repository.findInProgress())
    }

    @Test
    fun unfinishedSessionWithoutSamplesKeepsItsStartAndStoredDuration() = runBlocking {
        val id = repository.createSession(session(1_000_000, activeDurationMs = 30_000))
        assertTrue(repository.saveUnfinished(id))
        val saved = repository.getSession(id)!!
        // With no samples the end falls back to the start time and the stored 30 000 ms duration
        // is kept.
        assertEquals(1_000_000L, saved.endWallMs)
        assertEquals(30_000L, saved.activeDurationMs)
        // An unknown id saves nothing and returns false.
        assertFalse(repository.saveUnfinished(999))
    }
}
