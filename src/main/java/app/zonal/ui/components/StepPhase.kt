package app.zonal.ui.components

/** Where a step segment sits relative to the current position. */
enum class StepPhase { Finished, Current, Future }
