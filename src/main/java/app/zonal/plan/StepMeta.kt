package app.zonal.plan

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
