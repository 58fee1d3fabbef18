package app.zonal.stats

/**
 * Summary figures for a workout, computed once.
 *
 * The durations are in milliseconds. [totalElapsedMs] is the wall-clock span of the workout, and
 * it is *not* the sum of the zone seconds.
 */
data class WorkoutStats(
    val averageBpm: Int?,
    val maxBpm: Int?,
    val minBpm: Int?,
    val activeDurationMs: Long,
    val totalElapsedMs: Long,
    /** Null when there was no zone set to classify against. */
    val zones: ZoneSeconds?,
)
