/*
 * Defines a sealed, closed set of plan rule violations, so a when over them can be exhaustive;
 * cases that carry data hold the offending value and, where relevant, its location.
 */
package app.zonal.plan

/** A single rule violation. */
sealed interface PlanProblem {
    /**
     * Object cases carry no data, so any two NameBlank values are the same instance.
     */
    data object NameBlank : PlanProblem

    data class NameTooLong(val length: Int) : PlanProblem

    data object NoSteps : PlanProblem

    data class TooManySteps(val count: Int) : PlanProblem

    /**
     * Step-level cases locate the step by pairing blockIndex with stepIndex.
     */
    data class LabelBlank(
        val blockIndex: Int,
        val stepIndex: Int,
    ) : PlanProblem

    data class LabelTooLong(
        val blockIndex: Int,
        val stepIndex: Int,
        val length: Int,
    ) : PlanProblem

    data class DurationNotMultipleOfStep(
        val blockIndex: Int,
        val stepIndex: Int,
        val durationMs: Long,
    ) : PlanProblem

    data class DurationOutOfRange(
        val blockIndex: Int,
        val stepIndex: Int,
        val durationMs: Long,
    ) : PlanProblem

    data class SpeedOutOfRange(
        val blockIndex: Int,
        val stepIndex: Int,
        val speedDeciKmh: Int,
    ) : PlanProblem

    data class RpmOutOfRange(
        val blockIndex: Int,
        val stepIndex: Int,
        val rpm: Int,
    ) : PlanProblem

    data class ResistanceOutOfRange(
        val blockIndex: Int,
        val stepIndex: Int,
        val resistance: Int,
    ) : PlanProblem

    /**
     * A repeat count belongs to a whole block, so only blockIndex is given.
     */
    data class RepeatCountOutOfRange(
        val blockIndex: Int,
        val repeatCount: Int,
    ) : PlanProblem
}
