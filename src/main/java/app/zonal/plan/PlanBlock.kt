package app.zonal.plan

/**
 * One block of a plan's source tree: [repeatCount] passes through [steps], kept in order.
 */
data class PlanBlock(
    val repeatCount: Int,
    val steps: List<PlanStep>,
)
