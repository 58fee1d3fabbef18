/*
 * Room access to a session's heart-rate samples. A batch of samples is written at once, and they
 * are read back either whole, oldest first, or as only the latest one.
 */
package app.zonal.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Heart-rate samples of a session, read in elapsed-time order with id breaking ties. */
@Dao
interface HrSampleDao {
    /**
     * The batch is written in one transaction, so one conflicting row, such as a repeated non-zero
     * id, throws and the whole batch is rolled back.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertAll(samples: List<HrSampleEntity>)

    /**
     * Samples with the same elapsed time are ordered by id, so the order is stable. An unknown
     * session yields an empty list.
     */
    @Query("""
        SELECT * FROM hr_sample
        WHERE session_id = :sessionId
        ORDER BY elapsed_ms ASC, id ASC
        """)
    suspend fun getForSession(sessionId: Long): List<HrSampleEntity>

    /** The session's latest sample, or null when it has none. */
    @Query("""
        SELECT * FROM hr_sample
        WHERE session_id = :sessionId
        ORDER BY elapsed_ms DESC, id DESC
        LIMIT 1
        """)
    suspend fun lastForSession(sessionId: Long): HrSampleEntity?
}
