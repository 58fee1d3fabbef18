package app.zonal.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Under ABORT, one key clash fails the insert. Reads return steps ordered by step_index, not
 * insertion order.
 */
@Dao
interface SessionStepDao {
    /** Bulk-insert session steps. No generated ids are returned. */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertAll(steps: List<SessionStepEntity>)

    /** Return all steps for a session ordered by step_index. */
    @Query("""
        SELECT * FROM session_step
        WHERE session_id = :sessionId
        ORDER BY step_index ASC
        """)
    suspend fun getForSession(sessionId: Long): List<SessionStepEntity>
}
