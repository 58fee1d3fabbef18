package app.zonal.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** The header row of a planned workout; its blocks are loaded as [PlanBlockWithSteps]. */
@Entity(tableName = "workout_plan")
data class WorkoutPlanEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    @ColumnInfo(name = "exercise_type") val exerciseType: ExerciseType,
    @ColumnInfo(name = "created_wall_ms") val createdWallMs: Long,
    @ColumnInfo(name = "updated_wall_ms") val updatedWallMs: Long,
)
