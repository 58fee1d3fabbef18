package app.zonal.workout

/**
 * End-of-session data: the wall-clock moment the session ended, the active elapsed total, and the
 * reading count.
 */
data class WorkoutStop(
    val sessionId: Long,
    val activeMs: Long,
    val endWallMs: Long,
    val readings: Int,
)
