package app.zonal.workout

/** Planned start versus first observation; [differenceMs] is null when unobserved. */
data class StepTimingDifference(
    val stepIndex: Int,
    val plannedStartMs: Long,
    val observedMs: Long?,
    val differenceMs: Long?,
)
