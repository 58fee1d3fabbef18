package app.zonal.data

import androidx.room.withTransaction

import app.zonal.data.db.HrSampleEntity
import app.zonal.data.db.SessionEntity
import app.zonal.data.db.SessionEventEntity
import app.zonal.data.db.SessionStatus
import app.zonal.data.db.SessionStepEntity
import app.zonal.data.db.ZonalDatabase

import kotlinx.coroutines.flow.Flow

/**
 * Single source of truth for workout sessions and history: sessions, their
 * plan steps, HR samples and events.
 */
class WorkoutRepository(private val database: ZonalDatabase) {

    // region Recording

    suspend fun createSession(
        session: SessionEntity,
        steps: List<SessionStepEntity> = emptyList(),
    ): Long = database.withTransaction {
        // Inserting the steps in the same transaction means a failed step insert leaves no session
        // row behind.
        val sessionId = database.sessionDao().insert(session)
        if (steps.isNotEmpty()) {
            // Each step takes the new session's id, replacing any sessionId already set on the
            // passed steps.
            database.sessionStepDao().insertAll(steps.map { it.copy(sessionId = sessionId) })
        }
        sessionId
    }

    suspend fun appendSamples(samples: List<HrSampleEntity>) {
        // Empty batches are skipped without touching the database.
        if (samples.isNotEmpty()) {
            database.hrSampleDao().insertAll(samples)
        }
    }

    suspend fun addEvent(event: SessionEventEntity): Long = database.sessionEventDao().insert(event)

    /** Stores the active duration of a running session. */
    suspend fun updateActiveDuration(id: Long, activeDurationMs: Long) {
        database.sessionDao().updateActiveDuration(id, activeDurationMs)
    }

    suspend fun completeSession(id: Long, endWallMs: Long, activeMs: Long) {
        // Marks the session COMPLETED without checking its current status, unlike saveUnfinished.
        database.sessionDao().complete(id, endWallMs, activeMs, SessionStatus.COMPLETED)
    }

    // endregion

    // region Unfinished sessions

    /** The in-progress session, if any. */
    suspend fun findInProgress(): SessionEntity? =
        database.sessionDao().findByStatus(SessionStatus.IN_PROGRESS)

    /**
     * Completes an unfinished session from its samples: the end time is the
     * last sample's wall clock (else the start) and the active duration is the
     * larger of the stored duration and the last sample's elapsed time. Does
     * nothing for a session that is no longer IN_PROGRESS.
     *
     * @return true if the session was completed, false if it wasn't in progress.
     */
    suspend fun saveUnfinished(id: Long): Boolean = database.withTransaction {
        val session = database.sessionDao().getById(id)
        // Checked inside the transaction, so a session completed or discarded meanwhile is left
        // untouched.
        if (session == null || session.status != SessionStatus.IN_PROGRESS) return@withTransaction false
        val lastSample = database.hrSampleDao().lastForSession(id)
        val endedWallMs = lastSample?.wallClockMs ?: session.startWallMs
        // For example, a stored 90000 ms and a last sample at 95000 ms give 95000. With no
        // samples, the stored value stands.
        val activeMs = maxOf(session.activeDurationMs, lastSample?.elapsedMs ?: 0L)
        database.sessionDao().complete(id, endedWallMs, activeMs, SessionStatus.COMPLETED)
        true
    }

    /** Deletes an unfinished session; does nothing if it is no longer in progress. */
    suspend fun discardUnfinished(id: Long) = database.withTransaction {
        val session = database.sessionDao().getById(id)
        // Same in-transaction check as saveUnfinished, so only IN_PROGRESS sessions are deleted.
        if (session == null || session.status != SessionStatus.IN_PROGRESS) return@withTransaction
        database.sessionDao().delete(id)
    }

    // endregion

    // region History

    fun observeCompletedSessions(): Flow<List<SessionEntity>> =
        database.sessionDao().observeByStatus(SessionStatus.COMPLETED)

    suspend fun getSession(id: Long): SessionEntity? = database.sessionDao().getById(id)

    suspend fun getSamples(sessionId: Long): List<HrSampleEntity> =
        database.hrSampleDao().getForSession(sessionId)

    suspend fun getEvents(sessionId: Long): List<SessionEventEntity> =
        database.sessionEventDao().getForSession(sessionId)

    suspend fun getSteps(sessionId: Long): List<SessionStepEntity> =
        database.sessionStepDao().getForSession(sessionId)

    suspend fun deleteSession(id: Long) {
        database.sessionDao().delete(id)
    }

    // endregion
}
