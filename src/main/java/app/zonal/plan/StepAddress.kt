package app.zonal.plan

/** Address of a leaf step within a plan. */
data class StepAddress(val blockIndex: Int, val stepIndex: Int)
