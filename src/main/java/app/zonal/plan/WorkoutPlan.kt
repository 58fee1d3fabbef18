/*
 * Holds a plan's blocks with its exercise type, and drops the step fields that type does not use
 * while keeping block structure and order.
 */
package app.zonal.plan

import app.zonal.data.db.ExerciseType

data class WorkoutPlan(
    val id: Long = 0,
    val name: String,
    val exerciseType: ExerciseType,
    val blocks: List<PlanBlock>,
)

/** Strips the fields the plan's exercise type does not record. */
fun WorkoutPlan.clearedForExerciseType(): WorkoutPlan = copy(blocks = blocks.map { block ->
    block.copy(steps = block.steps.map { it.clearedFor(exerciseType) })
})

/**
 * With no else branch, a new exercise type needs its own case here for this to compile.
 */
private fun PlanStep.clearedFor(exerciseType: ExerciseType): PlanStep = when (exerciseType) {
    ExerciseType.WALKING, ExerciseType.RUNNING -> copy(rpm = null, resistance = null)
    ExerciseType.ELLIPTICAL -> copy(speedDeciKmh = null)
}
