package app.zonal.plan

/**
 * Result of one [IntervalEngine.update] call: the state to display, plus any step boundaries the
 * call crossed, even if several elapsed between two update calls.
 */
data class EngineUpdate(
    val state: EngineState,
    val stepStarts: List<StepStart>,
)
