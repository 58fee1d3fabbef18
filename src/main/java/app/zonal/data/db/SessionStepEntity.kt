package app.zonal.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * One step of a session's workout: a label plus optional duration, target zone, speed, cadence,
 * resistance and note. [stepIndex] is the step's position within the session.
 */
@Entity(tableName = "session_step", primaryKeys = ["session_id", "step_index"])
data class SessionStepEntity(
    @ColumnInfo(name = "session_id") val sessionId: Long,
    @ColumnInfo(name = "step_index") val stepIndex: Int,
    val label: String,
    @ColumnInfo(name = "duration_ms") val durationMs: Long?,
    @ColumnInfo(name = "target_zone") val targetZone: Int?,
    @ColumnInfo(name = "speed_deci_kmh") val speedDeciKmh: Int?,
    val rpm: Int?,
    val resistance: Int?,
    val note: String?,
)
