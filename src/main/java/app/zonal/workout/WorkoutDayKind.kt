/*
 * Whether a workout started today, yesterday or on another date.
 */
package app.zonal.workout

enum class WorkoutDayKind {
    Today,
    Yesterday,
    Dated,
}
