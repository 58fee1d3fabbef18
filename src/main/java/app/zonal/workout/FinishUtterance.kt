/*
 * Private suspending wrapper that forwards to the service's onUtteranceFinished handler.
 */
package app.zonal.workout

private suspend fun WorkoutService.finishUtterance() {
    onUtteranceFinished()
}
