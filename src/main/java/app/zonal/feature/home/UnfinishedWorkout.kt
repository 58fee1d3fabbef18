package app.zonal.feature.home

/**
 * A workout session that was started but not finished.
 */
data class UnfinishedWorkout(
    val sessionId: Long,
    val startWallMs: Long,
    val timeZoneId: String,
)
