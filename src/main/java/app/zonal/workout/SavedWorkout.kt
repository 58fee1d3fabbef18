package app.zonal.workout

import app.zonal.data.db.HrSampleEntity
import app.zonal.data.db.SessionEntity
import app.zonal.data.db.SessionSource
import app.zonal.data.db.savedZones
import app.zonal.stats.StatSample
import app.zonal.stats.workoutStats

/**
 * Derive the figures for one saved session from its stored row and samples.
 * A session without an end time is treated as ending at its start.
 */
fun savedWorkoutFigures(
    session: SessionEntity,
    samples: List<HrSampleEntity>,
    pauseCount: Int,
    nowWallMs: Long,
): SavedWorkoutFigures = SavedWorkoutFigures(
    id = session.id,
    planName = session.planName,
    demo = session.source == SessionSource.SIMULATED,
    pauseCount = pauseCount,
    stats = workoutStats(
        samples.map { StatSample(it.elapsedMs, it.bpm) },
        session.savedZones(),
        session.activeDurationMs,
        session.startWallMs,
        session.endWallMs ?: session.startWallMs,
    ),
    date = workoutDate(
        startWallMs = session.startWallMs,
        timeZoneId = session.timeZoneId,
        nowWallMs = nowWallMs,
    ),
)
