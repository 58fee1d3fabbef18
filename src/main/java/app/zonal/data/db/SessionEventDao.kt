package app.zonal.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * With ABORT, a clashing id fails the insert instead of replacing a row. Ordering by id breaks
 * elapsed_ms ties, so equal-time events keep a stable order.
 */
@Dao
interface SessionEventDao {
    /** Insert a session event and return the generated row id. */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(event: SessionEventEntity): Long

    /** Return all events for a session ordered by elapsed time ascending, then id. */
    @Query("""
        SELECT * FROM session_event
        WHERE session_id = :sessionId
        ORDER BY elapsed_ms ASC, id ASC
        """)
    suspend fun getForSession(sessionId: Long): List<SessionEventEntity>
}
