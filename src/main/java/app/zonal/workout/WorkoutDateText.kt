/*
 * Holds the formatted date parts of one workout start for display.
 */
package app.zonal.workout

data class WorkoutDateText(
    val kind: WorkoutDayKind,
    val written: String,
    val time: String,
    val dayOfMonth: String,
    val monthLabel: String,
)
