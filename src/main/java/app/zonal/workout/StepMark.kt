package app.zonal.workout

/** One observed step start and the elapsed time at which it was seen. */
data class StepMark(val stepIndex: Int, val elapsedMs: Long)
