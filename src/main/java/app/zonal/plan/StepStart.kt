package app.zonal.plan

/** Flat leaf-step index of the step being executed, plus its timeline start. */
data class StepStart(val index: Int, val startMs: Long)
