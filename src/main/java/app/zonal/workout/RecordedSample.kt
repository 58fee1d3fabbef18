package app.zonal.workout

/** One recorded HR tick. */
data class RecordedSample(
    val elapsedMs: Long,
    val wallClockMs: Long,
    val bpm: Int,
    val stepIndex: Int? = null,
)
