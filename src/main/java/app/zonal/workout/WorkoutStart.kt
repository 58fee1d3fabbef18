package app.zonal.workout

import app.zonal.data.db.SessionEntity
import app.zonal.data.db.SessionSource
import app.zonal.data.db.SessionStatus
import app.zonal.data.db.SessionStepEntity
import app.zonal.data.settings.ResolvedZones
import app.zonal.plan.Timeline
import app.zonal.plan.WorkoutPlan

/** Outside demo mode a workout records from the remembered strap, so one must be there. */
fun startNeedsRememberedStrap(demoMode: Boolean, hasRememberedStrap: Boolean): Boolean =
    !demoMode && !hasRememberedStrap

/** The in-progress row of a workout without a plan. */
fun justRecordSession(wallMs: Long, zoneId: String, zones: ResolvedZones?, source: SessionSource): SessionEntity =
    session(null, wallMs, zoneId, zones, source)

/** The in-progress row of a plan's workout, carrying its name and exercise type. */
fun planSession(plan: WorkoutPlan, wallMs: Long, zoneId: String, zones: ResolvedZones?, source: SessionSource): SessionEntity =
    session(plan, wallMs, zoneId, zones, source)

/** One row per timeline step; createSession fills in the session id. */
fun Timeline.sessionSteps(): List<SessionStepEntity> = steps.map { step ->
    SessionStepEntity(
        sessionId = 0,
        stepIndex = step.index,
        label = step.label,
        durationMs = step.durationMs,
        targetZone = step.targetZone,
        speedDeciKmh = step.speedDeciKmh,
        rpm = step.rpm,
        resistance = step.resistance,
        note = step.note,
    )
}

/** The zones in force at the start are stored on the row, so later edits leave it unchanged. */
private fun session(plan: WorkoutPlan?, wallMs: Long, zoneId: String, zones: ResolvedZones?, source: SessionSource) =
    SessionEntity(
        source = source,
        exerciseType = plan?.exerciseType,
        planName = plan?.name,
        startWallMs = wallMs,
        endWallMs = null,
        timeZoneId = zoneId,
        activeDurationMs = 0,
        status = SessionStatus.IN_PROGRESS,
        maxHr = zones?.maxHr,
        maxHrMethod = zones?.method,
        z1Low = zones?.zones?.z1Low,
        z2Low = zones?.zones?.z2Low,
        z3Low = zones?.zones?.z3Low,
        z4Low = zones?.zones?.z4Low,
        z5Low = zones?.zones?.z5Low,
        z5High = zones?.zones?.z5High,
    )
