/*
 * Room row for one heart-rate reading. It belongs to a session row through session_id, so a sample
 * cannot be stored for a session that does not exist.
 */
package app.zonal.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One heart-rate reading of a session. Deleting the session cascades to its samples; the
 * (session_id, elapsed_ms) index serves the per-session reads in time order.
 */
@Entity(
    tableName = "hr_sample",
    foreignKeys = [
        ForeignKey(
            entity = SessionEntity::class,
            parentColumns = ["id"],
            childColumns = ["session_id"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
    indices = [Index("session_id", "elapsed_ms")],
)
/**
 * An id of 0 is sent as NULL on insert, so the database assigns the id. elapsedMs is the key both
 * DAO reads sort by. A null stepIndex is stored as SQL NULL.
 */
data class HrSampleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "session_id") val sessionId: Long,
    @ColumnInfo(name = "elapsed_ms") val elapsedMs: Long,
    @ColumnInfo(name = "wall_clock_ms") val wallClockMs: Long,
    val bpm: Int,
    @ColumnInfo(name = "step_index") val stepIndex: Int?,
)
