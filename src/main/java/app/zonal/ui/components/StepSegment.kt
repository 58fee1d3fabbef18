package app.zonal.ui.components

/**
 * One step of the timeline, in drawable terms.
 */
data class StepSegment(
    val durationMs: Long,
    val phase: StepPhase,
    val progress: Float = 0f,
)
