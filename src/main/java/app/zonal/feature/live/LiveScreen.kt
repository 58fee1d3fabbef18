/*
 * Builds the live workout screen from state flows on the application's container, which it
 * collects with lifecycle awareness. The top field shows the readout and heart-rate chart on a
 * background tinted by zone. Below that sits either the interval block or a large elapsed-time
 * display, and a row of controls stays outside the scroll. The pause, stop and voice controls call
 * straight into the active workout, and the screen learns that a workout has ended only when the
 * recording flag goes from true to false. Small private helpers work out the interval segments,
 * the step instructions, the zone tint and the strap state.
 */
package app.zonal.feature.live

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.zonal.R
import app.zonal.ZonalApplication
import app.zonal.coaching.shortInstruction
import app.zonal.data.db.ExerciseType
import app.zonal.data.settings.PaceUnit
import app.zonal.hr.HrConnectionState
import app.zonal.plan.TimelineStep
import app.zonal.ui.components.HoldToStopButton
import app.zonal.ui.components.HrChart
import app.zonal.ui.components.IntervalStep
import app.zonal.ui.components.PauseResumeButton
import app.zonal.ui.components.Readout
import app.zonal.ui.components.StepPhase
import app.zonal.ui.components.StepSegment
import app.zonal.ui.components.StrapState
import app.zonal.ui.components.StrapStatus
import app.zonal.ui.components.VoiceMuteButton
import app.zonal.ui.theme.ZonalColors
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme
import app.zonal.workout.formatActiveDuration
import app.zonal.workout.LiveWorkoutState

/** Sentinel zone for a reading below zone 1. */
private const val BELOW_ZONE = 0

/** Crossfade duration of the zone-tinted top field. */
private const val ZONE_FIELD_CROSSFADE_MS = 220

/**
 * The live screen.
 *
 * The readout and heart-rate chart sit on a top field tinted with the current
 * zone (crossfaded over [ZONE_FIELD_CROSSFADE_MS]); below it is either the
 * active interval or the big elapsed time. Voice, hold-to-stop and
 * pause/resume controls are pinned at the bottom, outside the scroll.
 */
@Composable
fun LiveScreen(
    onStopped: (sessionId: Long?) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The cast assumes the application class is ZonalApplication; its container supplies the
    // workout, settings and heart-rate source used below.
    val application = LocalContext.current.applicationContext as ZonalApplication
    val container = application.container
    val workout by container.activeWorkout.state.collectAsStateWithLifecycle()
    val recording by container.activeWorkout.recording.collectAsStateWithLifecycle()
    // The settings flows start at null or KMH until the repository emits, so the first frames show
    // neither the strap status nor the demo marker.
    val remembered by container.settingsRepository.rememberedStrap.collectAsStateWithLifecycle(initialValue = null)
    val demoMode by container.settingsRepository.demoMode.collectAsStateWithLifecycle(initialValue = null)
    val connection by container.bleHeartRateSource.connectionState.collectAsStateWithLifecycle()
    val strapName by container.bleHeartRateSource.deviceName.collectAsStateWithLifecycle()
    val batteryPercent by container.bleHeartRateSource.batteryPercent.collectAsStateWithLifecycle()
    val paceUnit by container.settingsRepository.paceUnit.collectAsStateWithLifecycle(initialValue = PaceUnit.KMH)
    val voiceMuted by container.activeWorkout.voiceMuted.collectAsStateWithLifecycle()

    // The back handler is registered but disabled.
    BackHandler(enabled = false, onBack = onBack)

    // Completion routing: recording must go true first, then false reports
    // the finished session.
    var sawRecording by remember { mutableStateOf(false) }
    // Keyed on recording, so the effect runs again on every change. For example, an initial false
    // does nothing, true sets sawRecording, and a later false calls onStopped. A screen that opens
    // while recording is already false never calls onStopped.
    LaunchedEffect(recording) {
        if (recording) sawRecording = true
        if (sawRecording && !recording) {
            // Reads the flow's current value instead of the collected workout, so it reports the
            // session id as it stands when recording ends.
            onStopped(container.activeWorkout.state.value.sessionId)
        }
    }

    val scheme = ZonalTheme.colors
    val type = ZonalTheme.type
    val space = ZonalTheme.spacing

    // Null when there is no step index or the index is past the end of steps, because getOrNull
    // returns null instead of throwing.
    val currentStep = workout.stepIndex?.let { workout.steps.getOrNull(it) }
    // Any target outside 1..5 becomes null, so the chart and interval block then show no target
    // zone.
    val targetZone = currentStep?.targetZone?.takeIf { it in 1..5 }

    // The top field tints with the zone the rider is in.
    val zoneField by animateColorAsState(
        targetValue = zoneFieldColor(workout, scheme),
        animationSpec = tween(
            durationMillis = ZONE_FIELD_CROSSFADE_MS,
            easing = FastOutSlowInEasing,
        ),
        label = "zoneField",
    )

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(scheme.canvas)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        // The scrollable stack holds the instrument and the interval block;
        // the controls below stay outside the scroll.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(bottom = space.space5),
        ) {
            // The instrument: readout and heart-rate chart on the zone-tinted field.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(zoneField, ZonalShapes.extraLargeBottom)
                    .statusBarsPadding()
                    .padding(start = space.gutter, top = space.space3, end = space.gutter, bottom = space.space5),
            ) {
                // demoMode is a nullable Boolean, so both branches compare explicitly; null
                // (settings still loading) shows nothing in this slot.
                if (demoMode == true) {
                    // Demo mode shows a demo marker instead of the strap status.
                    Box(
                        modifier = Modifier.heightIn(min = space.space12),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Text(
                            text = stringResource(R.string.label_demo),
                            color = scheme.inkFaint,
                            style = type.label,
                        )
                    }
                } else if (demoMode == false && remembered != null) {
                    // Strap status only when a strap has been remembered.
                    StrapStatus(
                        state = liveStrapState(connection, workout.signalLost),
                        name = strapName ?: remembered?.name,
                        batteryPercent = batteryPercent,
                    )
                }
                // Passes the raw current zone; the tint of the field is worked out separately in
                // zoneFieldColor and may hold an older zone.
                Readout(
                    bpm = workout.currentBpm,
                    zone = workout.currentZone,
                    signalLost = workout.signalLost,
                    targetLowBpm = workout.targetLowBpm,
                    targetHighBpm = workout.targetHighBpm,
                    targetWarning = workout.hrWarning,
                )
                // The live chart gets no event markers and uses chartActiveMs, not activeMs, for
                // its time span.
                HrChart(
                    samples = workout.chartSamples,
                    zones = workout.zones,
                    events = emptyList(),
                    activeDurationMs = workout.chartActiveMs,
                    modifier = Modifier.padding(top = space.space4),
                    live = true,
                    targetZone = targetZone,
                )
            }

            // The interval block while there is a current step, or a completed
            // workout with steps; otherwise the big elapsed time stands in.
            val showCueBand = currentStep != null || (workout.complete && workout.steps.isNotEmpty())
            // A workout with steps keeps the interval block after it completes, even with no
            // current step, so the finished segments stay visible.
            Column(
                modifier = Modifier.padding(start = space.gutter, top = space.space5, end = space.gutter),
            ) {
                // A free workout (no steps) or one between steps shows only the elapsed time, with
                // an optional paused title above it.
                if (!showCueBand) {
                    if (workout.paused) {
                        Text(
                            text = stringResource(R.string.status_paused),
                            color = scheme.ink,
                            style = type.title,
                        )
                    }
                    // The extra top padding applies only when the paused title sits above,
                    // matching the interval branch.
                    Text(
                        text = formatActiveDuration(workout.activeMs),
                        color = scheme.ink,
                        style = type.display,
                        modifier = if (workout.paused) Modifier.padding(top = space.space2) else Modifier,
                    )
                } else {
                    if (workout.paused) {
                        Text(
                            text = stringResource(R.string.status_paused),
                            color = scheme.ink,
                            style = type.title,
                        )
                    }
                    // The next step is the entry after the current index; on the last step, or
                    // with no index, it is null and IntervalStep gets no next label, duration or
                    // instruction.
                    val nextStep = workout.stepIndex?.let { workout.steps.getOrNull(it + 1) }
                    // Without a current step (a completed workout) the defaults are position 1 of
                    // 1, duration 0 and no label or instruction.
                    IntervalStep(
                        complete = workout.complete,
                        elapsedMs = workout.activeMs,
                        label = currentStep?.label.orEmpty(),
                        position = currentStep?.repeatIndex ?: 1,
                        positionCount = currentStep?.repeatCount ?: 1,
                        targetZone = targetZone,
                        remainingMs = workout.stepRemainingMs,
                        durationMs = currentStep?.durationMs ?: 0L,
                        instruction = currentStep?.let { stepInstruction(it, workout.exerciseType, paceUnit) },
                        segments = stepSegments(workout),
                        nextLabel = nextStep?.label,
                        nextDurationMs = nextStep?.durationMs,
                        nextInstruction = nextStep?.let { stepInstruction(it, workout.exerciseType, paceUnit) },
                        modifier = if (workout.paused) Modifier.padding(top = space.space2) else Modifier,
                    )
                }
            }
        }

        // The controls: voice toggle, hold-to-stop and pause/resume, each captioned.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = space.space8),
            horizontalArrangement = Arrangement.spacedBy(space.space8, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            // Voice on / off.
            Column(
                modifier = Modifier.padding(top = space.space3),
                verticalArrangement = Arrangement.spacedBy(space.space2),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The method reference sends the tap straight to the active workout, and the muted
                // state comes back through the voiceMuted flow.
                VoiceMuteButton(
                    muted = voiceMuted,
                    onClick = container.activeWorkout::toggleVoiceMuted,
                )
                Text(
                    text = stringResource(R.string.label_voice),
                    color = scheme.inkFaint,
                    style = type.label,
                )
            }
            // Stop — a deliberate hold.
            Column(
                verticalArrangement = Arrangement.spacedBy(space.space2),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Stopping only asks the workout to stop; navigation waits for the recording flag
                // to fall, as handled in the LaunchedEffect above.
                HoldToStopButton(onStop = { container.activeWorkout.stop() })
                Text(
                    text = stringResource(R.string.label_hold_to_stop),
                    color = scheme.inkFaint,
                    style = type.label,
                )
            }
            // Pause / resume.
            Column(
                modifier = Modifier.padding(top = space.space3),
                verticalArrangement = Arrangement.spacedBy(space.space2),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The click lambda reads paused when tapped and chooses resume or pause, so one
                // button serves both actions.
                PauseResumeButton(
                    paused = workout.paused,
                    onClick = {
                        if (workout.paused) container.activeWorkout.resume() else container.activeWorkout.pause()
                    },
                )
                // The caption names the action the button will take: Resume while paused and Pause
                // otherwise.
                Text(
                    text = stringResource(
                        if (workout.paused) {
                            R.string.label_resume
                        } else {
                            R.string.label_pause
                        },
                    ),
                    color = scheme.inkFaint,
                    style = type.label,
                )
            }
        }
    }
}

/** Short instruction for a step, or null when the exercise type is unknown. */
private fun stepInstruction(
    step: TimelineStep,
    exerciseType: ExerciseType?,
    paceUnit: PaceUnit,
): String? {
    // With no exercise type there is no instruction, and IntervalStep shows none for the current
    // or next step.
    val type = exerciseType ?: return null
    return shortInstruction(
        exerciseType = type,
        speedDeciKmh = step.speedDeciKmh,
        resistance = step.resistance,
        rpm = step.rpm,
        paceUnit = paceUnit,
    )
}

/** One segment per step, with its phase and, for the current step, its progress. */
private fun stepSegments(workout: LiveWorkoutState): List<StepSegment> {
    // Each segment's phase comes from comparing the step's own index field with stepIndex, not
    // from its position in the list.
    val current = workout.stepIndex
    return workout.steps.map { step ->
        val phase = when {
            // Once the workout completes every step reads as finished.
            workout.complete -> StepPhase.Finished
            // With no current index and an incomplete workout, every step falls to Future.
            current != null && step.index < current -> StepPhase.Finished
            current != null && step.index == current -> StepPhase.Current
            else -> StepPhase.Future
        }
        // Only the current step gets a fill. For example, duration 60000 ms with 15000 remaining
        // gives 45000 / 60000 = 0.75.
        val progress = when {
            phase != StepPhase.Current -> 0f
            // A zero or negative duration gives 0 so that the division below never runs with a
            // zero divisor.
            step.durationMs <= 0L -> 0f
            else -> ((step.durationMs - workout.stepRemainingMs).toFloat() / step.durationMs)
                .coerceIn(0f, 1f)
        }
        // Segments keep the step duration so that the bar can size each one by length.
        StepSegment(durationMs = step.durationMs, phase = phase, progress = progress)
    }
}

/**
 * The top field's tint: [ZonalColors.surface] when zones are not set or before
 * any reading, z1Soft below zone 1, otherwise the soft tint of the zone. When
 * the current reading has no zone, the last seen zone is held.
 */
@Composable
private fun zoneFieldColor(
    workout: LiveWorkoutState,
    scheme: ZonalColors,
): Color {
    // When zones are not set, no zone is computed or stored, and the field stays on the surface
    // color.
    val showZones = workout.zonesSet
    val liveZone = if (showZones) {
        // A reading with no zone maps to BELOW_ZONE (0); no reading at all gives null.
        workout.currentZone ?: if (workout.currentBpm != null) BELOW_ZONE else null
    } else {
        null
    }
    // The remembered holder survives recomposition, so the last zone seen carries over when a
    // later reading has none.
    val sawZone = remember { mutableStateOf<Int?>(null) }
    // SideEffect writes only after a composition succeeds. The current frame already uses liveZone
    // directly, so the stored value matters only on later frames where liveZone is null.
    SideEffect {
        if (workout.zonesSet && liveZone != null) {
            sawZone.value = liveZone
        }
    }
    // For example, zone 3 and then a lost signal (no bpm) gives a liveZone of null, which falls
    // back to the stored 3 and keeps z3Soft. With no reading ever seen, both are null and the
    // result is surface.
    val tintedZone = if (showZones) liveZone ?: sawZone.value else null
    return when {
        tintedZone == null -> scheme.surface
        // Below zone 1 shares the zone 1 soft tint, so the field still shows a color rather than
        // surface.
        tintedZone == BELOW_ZONE -> scheme.z1Soft
        else -> zoneSoft(scheme, tintedZone)
    }
}

/**
 * The soft background tint for a single training zone (1..5).
 * Unknown zones fall back to z5Soft.
 */
private fun zoneSoft(scheme: ZonalColors, zone: Int) = when (zone) {
    // Only 1 to 4 are matched; 5 and any other value, including out-of-range ones, fall to z5Soft.
    1 -> scheme.z1Soft
    2 -> scheme.z2Soft
    3 -> scheme.z3Soft
    4 -> scheme.z4Soft
    else -> scheme.z5Soft
}

/**
 * The strap-status state for the live screen.
 *
 * - signalLost          -> Reconnecting
 * - RECONNECTING        -> Reconnecting
 * - CONNECTED           -> Connected
 * - CONNECTING          -> Searching
 * - anything else       -> Off
 */
private fun liveStrapState(connection: HrConnectionState, signalLost: Boolean): StrapState = when {
    // A lost signal takes precedence over the connection state, so a strap reported as CONNECTED
    // still shows Reconnecting while signalLost is true.
    signalLost || connection == HrConnectionState.RECONNECTING -> StrapState.Reconnecting
    connection == HrConnectionState.CONNECTED -> StrapState.Connected
    // Any other connection state, not just a disconnected one, shows Off.
    connection == HrConnectionState.CONNECTING -> StrapState.Searching
    else -> StrapState.Off
}
