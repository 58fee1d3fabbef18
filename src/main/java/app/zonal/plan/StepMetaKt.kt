@file:JvmName("StepMetaKt")

package app.zonal.plan

import app.zonal.data.db.ExerciseType

fun stepMeta(step: PlanStep, exerciseType: ExerciseType): StepMeta = when (exerciseType) {
    // WALKING and RUNNING ignore resistance and rpm even when they are set.
    ExerciseType.WALKING, ExerciseType.RUNNING ->
        if (step.speedDeciKmh != null) StepMeta.Pace(step.speedDeciKmh) else StepMeta.None
    ExerciseType.ELLIPTICAL -> when {
        // This branch must come first, or a step with both setpoints would show only one.
        step.resistance != null && step.rpm != null ->
            StepMeta.ResistanceAndCadence(step.resistance, step.rpm)
        step.resistance != null -> StepMeta.Resistance(step.resistance)
        step.rpm != null -> StepMeta.Cadence(step.rpm)
        else -> StepMeta.None
    }
}
