package app.zonal.data.db

/** What a plan is done on; stored by name through ZonalConverters. */
enum class ExerciseType { WALKING, RUNNING, ELLIPTICAL }
