package app.zonal.plan

import app.zonal.data.db.ExerciseType

/**
 * What a step's inline metrics row shows. WALKING / RUNNING describe a step by speed,
 * ELLIPTICAL by machine setpoints; [None] when no setpoint is set.
 * Pure derivation from persisted setpoints + exercise type.
 */
sealed interface StepMeta {
    /**
     * Speed is in 0.1 km/h units, so 65 means 6.5 km/h.
     */
    data class Pace(val speedDeciKmh: Int) : StepMeta
    data class ResistanceAndCadence(val resistance: Int, val rpm: Int) : StepMeta
    data class Resistance(val resistance: Int) : StepMeta
    data class Cadence(val rpm: Int) : StepMeta
    data object None : StepMeta
}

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
