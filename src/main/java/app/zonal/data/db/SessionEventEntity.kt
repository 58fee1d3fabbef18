/*
 * Room entity for the session_event table: each row is one typed event of a session, timed by both
 * elapsed_ms and wall_clock_ms, with an optional step_index.
 */
package app.zonal.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * CASCADE removes a session's events when the session row is deleted; the session_id index serves
 * per-session lookups.
 */
@Entity(
    tableName = "session_event",
    foreignKeys = [
        ForeignKey(
            entity = SessionEntity::class,
            parentColumns = ["id"],
            childColumns = ["session_id"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
    indices = [Index("session_id")],
)
data class SessionEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "session_id") val sessionId: Long,
    @ColumnInfo(name = "elapsed_ms") val elapsedMs: Long,
    @ColumnInfo(name = "wall_clock_ms") val wallClockMs: Long,
    val type: SessionEventType,
    @ColumnInfo(name = "step_index") val stepIndex: Int?,
)
