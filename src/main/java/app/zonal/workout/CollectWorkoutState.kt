/*
 * Collects each session state, publishing it, refreshing the notification and passing it to
 * enqueueCountdown.
 */
package app.zonal.workout

internal suspend fun WorkoutService.collectWorkoutState(workoutSession: WorkoutSession) {
    workoutSession.state.collect { state ->
        container().activeWorkout.publish(state)
        updateNotification(state)
        enqueueCountdown(state)
        // The completeAnnounced flag keeps later complete states from sending another completion
        // request.
        if (runningPlan && state.complete && !completeAnnounced) {
            completeAnnounced = true
            speechRequests.trySend(SpeechWork.Complete(container().clock.elapsedRealtimeMs()))
        }
    }
}
