package app.zonal.plan

/**
 * What the runner should show at the current instant.
 *
 * @property currentIndex index of the active step, or null when not yet started or complete.
 * @property stepElapsedMs how far into the active step the athlete is. 0 when not in a step.
 * @property stepRemainingMs time left in the active step. 0 when not in a step.
 * @property nextStep the upcoming step, for the runner's "next" preview. Null during the final
 *   step or once the plan is complete.
 * @property complete true once the active time has reached the end of the timeline.
 */
data class EngineState(
    val currentIndex: Int?,
    val stepElapsedMs: Long,
    val stepRemainingMs: Long,
    val nextStep: TimelineStep?,
    val complete: Boolean,
)
