package app.zonal.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import app.zonal.zones.MaxHrMethod

/**
 * One session row. exerciseType, planName and endWallMs may be null, and every column of the
 * profile snapshot below may be null.
 */
@Entity(tableName = "session")
data class SessionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val source: SessionSource,
    val exerciseType: ExerciseType?,
    val planName: String?,
    val startWallMs: Long,
    val endWallMs: Long?,
    val timeZoneId: String,
    val activeDurationMs: Long,
    val status: SessionStatus,
    // Profile snapshot
    val maxHr: Int?,
    val maxHrMethod: MaxHrMethod?,
    val z1Low: Int?,
    val z2Low: Int?,
    val z3Low: Int?,
    val z4Low: Int?,
    val z5Low: Int?,
    val z5High: Int?,
)
