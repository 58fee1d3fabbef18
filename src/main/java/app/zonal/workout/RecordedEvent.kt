package app.zonal.workout

import app.zonal.data.db.SessionEventType

/** A recorded session event. */
data class RecordedEvent(
    val sessionId: Long,
    val type: SessionEventType,
    val elapsedMs: Long,
    val wallClockMs: Long,
    val stepIndex: Int? = null,
)
