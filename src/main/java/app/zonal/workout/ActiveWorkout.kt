/*
 * Sits between the screens and WorkoutService. start, pause, resume and stop become intents sent
 * with startForegroundService, and the service reports back through publish and onServiceStopped.
 * recording is set true by start itself, not by the service, and turns false only in
 * onServiceStopped. openLive is a one-shot flag: requestOpenLive raises it, and it stays raised
 * until the reader calls consumeOpenLive.
 */
package app.zonal.workout

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The app-wide handle on the recording: sends commands to [WorkoutService] and holds what it
 * publishes for Live, Home and the notification's way back.
 */
class ActiveWorkout(private val context: Context) {
    private val _state = MutableStateFlow(LiveWorkoutState())
    val state: StateFlow<LiveWorkoutState> = _state.asStateFlow()

    private val _recording = MutableStateFlow(false)
    val recording: StateFlow<Boolean> = _recording.asStateFlow()

    private val _voiceMuted = MutableStateFlow(false)
    val voiceMuted: StateFlow<Boolean> = _voiceMuted.asStateFlow()

    private val _openLive = MutableStateFlow(false)
    val openLive: StateFlow<Boolean> = _openLive.asStateFlow()

    fun toggleVoiceMuted() = _voiceMuted.update { !it }

    fun requestOpenLive() {
        _openLive.value = true
    }

    fun consumeOpenLive() {
        _openLive.value = false
    }

    /** A recording workout holds the heart-rate source, so no screen may stop it. */
    fun keepsHeartRateSource(): Boolean = _recording.value

    /** Recording counts from here, before the service has built the session. */
    fun start(planId: Long? = null) {
        // The old state is cleared before recording turns true, so observers never see the
        // previous session's figures as current.
        _state.value = LiveWorkoutState()
        _recording.value = true
        val intent = command(WorkoutService.ACTION_START)
        // For a workout without a plan the extra is left out entirely rather than sent as null.
        if (planId != null) intent.putExtra(WorkoutService.EXTRA_PLAN_ID, planId)
        ContextCompat.startForegroundService(context, intent)
    }

    fun pause() = send(WorkoutService.ACTION_PAUSE)

    fun resume() = send(WorkoutService.ACTION_RESUME)

    fun stop() = send(WorkoutService.ACTION_STOP)

    fun publish(state: LiveWorkoutState) {
        _state.value = state
    }

    /** The last state, and with it the session id, stays for Live to open the Summary. */
    fun onServiceStopped() {
        _recording.value = false
    }

    private fun send(action: String) {
        ContextCompat.startForegroundService(context, command(action))
    }

    private fun command(action: String): Intent = Intent(context, WorkoutService::class.java).setAction(action)
}
