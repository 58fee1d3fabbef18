package app.zonal.data

import app.zonal.data.db.WorkoutPlanWithBlocks
import app.zonal.plan.PlanBlock
import app.zonal.plan.PlanStep
import app.zonal.plan.WorkoutPlan

/**
 * Blocks and steps are sorted by their order columns, so the model follows the stored sequence
 * rather than the order rows were loaded in.
 */
private fun WorkoutPlanWithBlocks.toModel(): WorkoutPlan = WorkoutPlan(
    id = plan.id,
    name = plan.name,
    exerciseType = plan.exerciseType,
    blocks = blocks.sortedBy { it.block.blockOrder }.map { blockWithSteps ->
        PlanBlock(
            repeatCount = blockWithSteps.block.repeatCount,
            steps = blockWithSteps.steps.sortedBy { it.stepOrder }.map { step ->
                PlanStep(
                    label = step.label,
                    durationMs = step.durationMs,
                    targetZone = step.targetZone,
                    speedDeciKmh = step.speedDeciKmh,
                    rpm = step.rpm,
                    resistance = step.resistance,
                    note = step.note,
                )
            },
        )
    },
)
