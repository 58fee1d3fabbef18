package app.zonal.workout

import app.zonal.chart.ChartSample
import app.zonal.coaching.HrWarning
import app.zonal.data.db.ExerciseType
import app.zonal.data.db.SessionStatus
import app.zonal.plan.TimelineStep
import app.zonal.zones.ZoneSet

/** State of a live workout. */
data class LiveWorkoutState(
    val status: SessionStatus? = null,
    val activeMs: Long = 0,
    val currentBpm: Int? = null,
    val currentZone: Int? = null,
    val zonesSet: Boolean = false,
    val sessionId: Long? = null,
    val paused: Boolean = false,
    val signalLost: Boolean = false,
    // -- step progress --
    val stepIndex: Int? = null,
    val stepRemainingMs: Long = 0,
    val complete: Boolean = false,
    /** The session's steps. */
    val steps: List<TimelineStep> = emptyList(),
    /** Movement type of the session. */
    val exerciseType: ExerciseType? = null,
    /** Target BPM band. */
    val targetLowBpm: Int? = null,
    val targetHighBpm: Int? = null,
    /** HR-over-time samples for the chart. */
    val chartSamples: List<ChartSample> = emptyList(),
    /** Active-ms at which the chart's x=0 sits. */
    val chartActiveMs: Long = 0,
    /** Current zone set; null when none is set. */
    val zones: ZoneSet? = null,
    /** Active coaching warning, if any. */
    val hrWarning: HrWarning? = null,
)
