/*
 * A single suspending callback, so a lambda can stand in for a sink.
 */
package app.zonal.workout

/** Where a workout's recorded events go. */
fun interface EventSink {
    suspend fun onEvent(event: RecordedEvent)
}
