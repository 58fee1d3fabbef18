/*
 * Writes each recorded event through the service, then calls enqueueStep for STEP_START and
 * enqueueSignalLost for SIGNAL_LOST.
 */
package app.zonal.workout

import app.zonal.data.db.SessionEventType

internal class SessionEventSink(private val service: WorkoutService) : EventSink {
    override suspend fun onEvent(event: RecordedEvent) {
        service.writeEvent(event)
        when (event.type) {
            // A STEP_START event without a stepIndex is still written but triggers nothing.
            SessionEventType.STEP_START -> event.stepIndex?.let(service::enqueueStep)
            SessionEventType.SIGNAL_LOST -> service.enqueueSignalLost()
            else -> Unit
        }
    }
}
