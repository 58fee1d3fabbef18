/*
 * Persists recorded heart-rate samples for one session and keeps that session's active duration
 * current on every batch.
 */
package app.zonal.workout

import app.zonal.AppContainer
import app.zonal.data.db.HrSampleEntity

internal class SessionSampleSink(
    private val container: AppContainer,
    private val sessionId: Long,
) : SampleSink {
    override suspend fun onSamples(samples: List<RecordedSample>, activeMs: Long) {
        // An empty batch skips the insert but still updates the active duration below.
        if (samples.isNotEmpty()) {
            val samplesEntities =
                samples.map {
                    // Each sample maps field for field into an entity tagged with this sink's
                    // sessionId.
                    HrSampleEntity(
                        sessionId = sessionId,
                        elapsedMs = it.elapsedMs,
                        wallClockMs = it.wallClockMs,
                        bpm = it.bpm,
                        stepIndex = it.stepIndex,
                    )
                }
            container.workoutRepository.appendSamples(samplesEntities)
        }
        container.workoutRepository.updateActiveDuration(sessionId, activeMs)
    }
}
