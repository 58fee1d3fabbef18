package app.zonal.plan

/**
 * Advances a plan from active time alone, returning the current state and any step boundaries
 * crossed since the previous update.
 *
 * It is given active time, not wall time: the caller passes how long the belt has actually run,
 * so pauses and stalls never consume plan time. The engine's only memory is the active time and
 * state of the previous update, which is how repeated calls with the same time are told apart
 * from genuinely new ones (including a fresh start at zero).
 *
 * Create a fresh engine for each session. The engine never exercises hardware.
 */
class IntervalEngine(private val timeline: Timeline) {

    /** Active time seen on the most recent update, or null before the first one. */
    private var lastActiveMs: Long? = null
    private var lastState: EngineState? = null

    /**
     * Advances to [activeMs] and returns what to display plus any steps that started in the
     * interval since the previous update, in order. A zero-length step reports its start too.
     *
     * Time can stand still but must not run backwards: if [activeMs] is at or before the
     * previous call, nothing is reported and the previous state is returned unchanged, which
     * makes repeated identical ticks harmless.
     */
    fun update(activeMs: Long): EngineUpdate {
        val previousActive = lastActiveMs
        val previousState = lastState
        // Stale or repeated time returns the stored state without recomputing it, so no step start
        // is ever reported twice.
        if (previousActive != null && previousState != null && activeMs <= previousActive) {
            return EngineUpdate(previousState, emptyList())
        }

        // Reports steps starting in (previousActive, activeMs]. The first call has no lower bound,
        // so an update at 0 reports step 0. Going from 59_000 to 121_000 reports steps starting at
        // 60_000 and 120_000 together.
        val newStarts = timeline.steps
            .filter { step ->
                step.startMs <= activeMs &&
                    (previousActive == null || step.startMs > previousActive)
            }
            .map { StepStart(it.index, it.startMs) }
        val state = stateAt(activeMs)

        lastActiveMs = activeMs
        lastState = state
        return EngineUpdate(state, newStarts)
    }

    /** The state at [activeMs], in [Timeline]'s half-open step intervals. */
    private fun stateAt(activeMs: Long): EngineState {
        // The end is exclusive: at exactly totalDurationMs the plan is complete, and an empty
        // timeline is complete from the first update.
        if (timeline.steps.isEmpty() || activeMs >= timeline.totalDurationMs) {
            return EngineState(
                currentIndex = null,
                stepElapsedMs = 0L,
                stepRemainingMs = 0L,
                nextStep = null,
                complete = true,
            )
        }

        // indexOfLast picks the later of steps sharing a start, so a zero-length step is reported
        // as started but never becomes current.
        val index = timeline.steps.indexOfLast { it.startMs <= activeMs }
        if (index < 0) {
            // Before the first step starts.
            return EngineState(
                currentIndex = null,
                stepElapsedMs = 0L,
                stepRemainingMs = 0L,
                nextStep = timeline.steps.firstOrNull(),
                complete = false,
            )
        }

        val step = timeline.steps[index]
        val elapsed = activeMs - step.startMs
        return EngineState(
            currentIndex = step.index,
            stepElapsedMs = elapsed,
            stepRemainingMs = step.durationMs - elapsed,
            nextStep = timeline.steps.getOrNull(index + 1),
            complete = false,
        )
    }
}
