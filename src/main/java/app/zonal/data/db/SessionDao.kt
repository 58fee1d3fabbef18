/*
 * updateActiveDuration changes only a session's duration. complete writes the end time, duration
 * and status together in a single statement, so a reader never sees a partly finished row.
 */
package app.zonal.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** Session rows: insert, lookups by id or status, and the completion updates. */
@Dao
interface SessionDao {
    /** Insert a session and return the generated row id. */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(session: SessionEntity): Long

    /**
     * Returns null when no row has the id.
     */
    @Query("SELECT * FROM session WHERE id = :id")
    suspend fun getById(id: Long): SessionEntity?

    /** The newest session with [status], or null. */
    @Query("""
        SELECT * FROM session
        WHERE status = :status
        ORDER BY start_wall_ms DESC, id DESC
        LIMIT 1
        """)
    /**
     * Sessions with the same start time are ordered by id, higher first, so the same row is always
     * picked.
     */
    suspend fun findByStatus(status: SessionStatus): SessionEntity?

    /** Every session with [status], newest first, observed live. */
    @Query("""
        SELECT * FROM session
        WHERE status = :status
        ORDER BY start_wall_ms DESC, id DESC
        """)
    /**
     * The flow emits again on any change to the session table, including changes to rows with
     * another status.
     */
    fun observeByStatus(status: SessionStatus): Flow<List<SessionEntity>>

    /**
     * When no row has the id, nothing changes and nothing throws.
     */
    @Query("UPDATE session SET active_duration_ms = :activeDurationMs WHERE id = :id")
    suspend fun updateActiveDuration(id: Long, activeDurationMs: Long)

    @Query("""
        UPDATE session
        SET end_wall_ms = :endWallMs,
            active_duration_ms = :activeMs,
            status = :status
        WHERE id = :id
        """)
    suspend fun complete(id: Long, endWallMs: Long, activeMs: Long, status: SessionStatus)

    /**
     * Also removes the session's heart-rate samples through the cascade on hr_sample.
     */
    @Query("DELETE FROM session WHERE id = :id")
    suspend fun delete(id: Long)
}
