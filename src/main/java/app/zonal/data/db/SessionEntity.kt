/*
 * Room maps this data class to the session table, one row per session. Columns such as
 * end_wall_ms, exercise_type and plan_name are nullable, so a row can lack them. The heart-rate
 * values (max_hr, its method, the lower bounds z1_low through z5_low and z5_high) are copied onto
 * the row itself.
 */
package app.zonal.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import app.zonal.zones.MaxHrMethod

/**
 * The default id of 0 lets Room assign the key on insert; session_event rows point at this id and
 * are deleted along with it.
 */
@Entity(tableName = "session")
data class SessionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val source: SessionSource,
    @ColumnInfo(name = "exercise_type") val exerciseType: ExerciseType?,
    @ColumnInfo(name = "plan_name") val planName: String?,
    @ColumnInfo(name = "start_wall_ms") val startWallMs: Long,
    @ColumnInfo(name = "end_wall_ms") val endWallMs: Long?,
    @ColumnInfo(name = "time_zone_id") val timeZoneId: String,
    @ColumnInfo(name = "active_duration_ms") val activeDurationMs: Long,
    val status: SessionStatus,
    // Profile snapshot
    @ColumnInfo(name = "max_hr") val maxHr: Int?,
    @ColumnInfo(name = "max_hr_method") val maxHrMethod: MaxHrMethod?,
    @ColumnInfo(name = "z1_low") val z1Low: Int?,
    @ColumnInfo(name = "z2_low") val z2Low: Int?,
    @ColumnInfo(name = "z3_low") val z3Low: Int?,
    @ColumnInfo(name = "z4_low") val z4Low: Int?,
    @ColumnInfo(name = "z5_low") val z5Low: Int?,
    @ColumnInfo(name = "z5_high") val z5High: Int?,
)
