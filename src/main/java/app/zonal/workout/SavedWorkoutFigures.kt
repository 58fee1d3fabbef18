package app.zonal.workout

import app.zonal.stats.WorkoutStats

/** The figures of one saved workout. */
data class SavedWorkoutFigures(
    val id: Long,
    val planName: String?,
    val demo: Boolean,
    val pauseCount: Int,
    val stats: WorkoutStats,
    val date: WorkoutDateText,
)
