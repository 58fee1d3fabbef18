/*
 * Runs one workout as a foreground service and speaks coaching cues while it runs. Each intent
 * action maps to a command: the service re-enters the foreground, then hands the work to a
 * coroutine on its own scope. Start, pause, resume and stop read or set the running WorkoutSession
 * under one mutex, so a command never sees a half-built session. Speech requests go into an
 * unlimited channel and are decided by a single consumer through the Announcer. Each delivery gets
 * a new generation number under a lock, so a stale job or finish callback cannot end newer speech.
 */
package app.zonal.workout

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.zonal.AppContainer
import app.zonal.MainActivity
import app.zonal.R
import app.zonal.ZonalApplication
import app.zonal.coaching.AnnouncementKind
import app.zonal.coaching.Announcer
import app.zonal.coaching.COUNTDOWN_30_MS
import app.zonal.coaching.Cue
import app.zonal.coaching.HrWarning
import app.zonal.coaching.SPEAK_LATE_MS
import app.zonal.coaching.SpeechPolicy
import app.zonal.coaching.countdownAllowed
import app.zonal.coaching.heartRateWarningAnnouncement
import app.zonal.coaching.signalLostAllowed
import app.zonal.coaching.signalLostAnnouncement
import app.zonal.coaching.stepAnnouncement
import app.zonal.coaching.warningAllowed
import app.zonal.coaching.workoutCompleteAnnouncement
import app.zonal.core.currentYear
import app.zonal.data.db.SessionEventEntity
import app.zonal.data.db.SessionSource
import app.zonal.data.settings.resolveZones
import app.zonal.plan.Timeline
import app.zonal.plan.expand
import app.zonal.voice.Speaker
import app.zonal.voice.SpeakerStatus
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Foreground service that runs one workout. Commands are not redelivered (`START_NOT_STICKY`).
 *
 *  - start → foreground → create SessionEntity → [WorkoutSession] → publish [LiveWorkoutState]
 *  - stop  → complete SessionEntity → stop service.
 *
 * It also owns coaching audio: requests queue on [speechRequests], and one actor decides and
 * delivers them in order.
 */
class WorkoutService : Service() {
    /**
     * The SupervisorJob keeps one failing child, such as a delivery job, from cancelling the
     * speech actor or the state collector. Work that must run on Main switches to it explicitly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards the workout field: startWorkout builds and assigns it under this lock, and pause,
     * resume and stop read it under the same lock.
     */
    private val gate = Mutex()
    /**
     * Set on the caller's thread before the stop coroutine launches. startWorkout checks it
     * before, inside and after the lock, so a stop that races a start still ends the service.
     */
    private val stopRequested = AtomicBoolean(false)
    /**
     * Flips once, in stopWorkout's compareAndSet. After that, pause, resume and every speech
     * decision return early.
     */
    private val finished = AtomicBoolean(false)

    /**
     * Assigned only inside the gate, after the session has started. Abort and currentPolicy read
     * it without the lock.
     */
    private var workout: WorkoutSession? = null
    private var updates: Job? = null

    // --- Coaching audio. The Speaker is created, used and shut down on Main. ---
    private val announcer = Announcer()
    /**
     * The channel is unlimited, so trySend from any thread neither suspends nor drops a request
     * for lack of space.
     */
    internal val speechRequests = Channel<SpeechWork>(Channel.UNLIMITED)
    internal val speechLock = Any()
    /**
     * Bumped by deliver and silence under speechLock. A delivery job or finish report whose
     * generation no longer matches is stale and leaves the announcer alone.
     */
    internal var speechGeneration = 0
    // Generation whose utterance is currently playing, or NO_SPEECH.
    internal var awaitingGeneration = NO_SPEECH
    private var speechJob: Job? = null
    /**
     * Volatile because it is written on Main but read from Default threads in awaitSpeaker and
     * delivery jobs.
     */
    @Volatile internal var speaker: Speaker? = null
    @Volatile private var spokenTimeline: Timeline? = null
    /**
     * False while paused and after the speaker is closed. The decide methods, deliver and the
     * delivery job all check it.
     */
    @Volatile internal var speechOpen = true
    /**
     * Turns on countdown requests and the plan-specific notification texts. It stays false for a
     * plain recording.
     */
    @Volatile internal var runningPlan = false
    @Volatile internal var completeAnnounced = false
    @Volatile private var stepLabels: List<String> = emptyList()

    override fun onCreate() {
        super.onCreate()
        createChannel()
        startSpeechActor()
    }

    // A null intent (process recreated) carries no action.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every branch that acts enters the foreground before launching work, because a service
        // started for the foreground must promote itself soon after it starts.
        when (serviceCommand(intent?.action)) {
            ServiceCommand.Stop -> {
                startInForeground(LiveWorkoutState())
                // Set before the launch, so a startWorkout already past its first check still sees
                // the stop inside or after the lock.
                stopRequested.set(true)
                scope.launch { stopWorkout() }
            }
            ServiceCommand.Pause -> {
                startInForeground(LiveWorkoutState())
                scope.launch { pauseWorkout() }
            }
            ServiceCommand.Resume -> {
                startInForeground(LiveWorkoutState())
                scope.launch { resumeWorkout() }
            }
            ServiceCommand.Start -> {
                startInForeground(LiveWorkoutState())
                val planId = planIdOrNull(intent)
                // Undispatched, the start takes the gate before a later command can look for its
                // workout.
                scope.launch(start = CoroutineStart.UNDISPATCHED) { startWorkout(planId) }
            }
            // Only acts while no workout runs; a running workout ends through stop.
            ServiceCommand.Abort -> if (workout == null) {
                // Abort runs only when no workout exists. It enters the foreground just so it can
                // leave it again through shutdown.
                try {
                    startInForeground(LiveWorkoutState())
                } catch (_: IllegalStateException) {
                    // The platform may refuse a foreground start; then just stop.
                    stopSelf()
                    return START_NOT_STICKY
                }
                scope.launch { shutdown() }
            }
        }
        // Every path returns START_NOT_STICKY, so if the process dies, the system does not restart
        // the service to redeliver anything.
        return START_NOT_STICKY
    }

    /**
     * Builds the session under the gate, then either shuts down, stops or starts collecting live
     * state, depending on what changed while it was building.
     */
    private suspend fun startWorkout(planId: Long?) {
        if (stopRequested.get()) {
            shutdown()
            return
        }

        var planMissing = false
        // The session is prepared and started under the lock, so pause/stop never see a half-built one.
        val prepared = gate.withLock {
            // A second Start while a workout runs returns null here. Since workout is then
            // non-null, no shutdown follows and the running workout continues.
            if (stopRequested.get() || workout != null) return@withLock null

            val c = container()
            val plan = if (planId != null) c.planRepository.plan(planId) else null
            // An id with no stored plan ends the service after the lock is released, instead of
            // falling back to a plain recording.
            if (planId != null && plan == null) {
                planMissing = true
                return@withLock null
            }
            val resolvedZones = resolveZones(c.settingsRepository.settings.first(), c.clock.currentYear())
            val source = c.heartRateSourceFor(c.settingsRepository.demoMode.first())
            // Identity comparison: only the exact BLE source instance counts as a strap workout.
            // Any other source is recorded as simulated.
            val fromBle = source === c.bleHeartRateSource
            if (fromBle) {
                // One workout owns the radio: the simulated source stops and the remembered strap is held.
                c.simulatedHeartRateSource.stop()
                val strap = c.settingsRepository.rememberedStrap.first()
                if (strap != null) {
                    c.bleHeartRateSource.holdStrap(strap.address, strap.name)
                }
                c.bleHeartRateSource.beginWorkout()
            }
            val zoneId = ZoneId.systemDefault().id
            val sessionSource = if (fromBle) SessionSource.BLE else SessionSource.SIMULATED
            val timeline = plan?.expand()
            // With no plan, a plain recording row is written. With a plan, the row and the
            // expanded timeline's steps are written together in createSession.
            val sessionRow = when {
                plan == null -> justRecordSession(c.clock.wallClockMs(), zoneId, resolvedZones, sessionSource)
                else -> planSession(plan, c.clock.wallClockMs(), zoneId, resolvedZones, sessionSource)
            }
            val sessionId = c.workoutRepository.createSession(sessionRow, timeline?.sessionSteps().orEmpty())

            // The speech state is reset before the session starts, so the first cue of this
            // workout reads the new timeline and flags, not the previous workout's.
            runningPlan = timeline != null
            stepLabels = timeline?.steps?.map { it.label }.orEmpty()
            spokenTimeline = timeline
            completeAnnounced = false
            speechOpen = true
            announcer.reset()

            // The warning lambda routes heart-rate warnings from the session into the speech
            // queue, stamped with the time they were noticed.
            val created = WorkoutSession(
                source,
                c.clock,
                resolvedZones?.zones,
                SessionSampleSink(c, sessionId),
                SessionEventSink(this),
                scope,
                !fromBle,
                timeline,
                { warning: HrWarning, zone: Int -> enqueueWarning(warning, zone) },
            )
            // A fresh speaker per workout; it is only touched on Main.
            withContext(Dispatchers.Main) {
                // Any speaker left from an earlier workout is shut down before it is replaced, on
                // Main, where the speaker lives.
                speaker?.shutdown()
                val fresh = Speaker(applicationContext)
                // The finish callback only launches onUtteranceFinished on the service scope. It
                // does no generation work itself.
                fresh.onUtteranceFinished = { scope.launch { onUtteranceFinished() } }
                speaker = fresh
            }
            // The session starts before it is published to the workout field, and both happen
            // inside the gate, so pause or stop only ever find a started session.
            created.start(sessionId)
            workout = created
            PreparedSession(created, sessionId)
        }

        // A null result means stop was requested, a workout already runs, or the plan is missing.
        // The service shuts down only when no workout exists, so a duplicate Start leaves the
        // running one alone.
        if (prepared == null) {
            if ((stopRequested.get() || planMissing) && workout == null) shutdown()
            return
        }
        // A stop that arrived while the session was being built is handled here. stopWorkout then
        // finds the session under the gate.
        if (stopRequested.get()) {
            stopWorkout()
            return
        }
        val session = prepared.session

        // Service-scoped: the holder, the notification and the coach follow the live state.
        updates = scope.launch { collectWorkoutState(session) }
    }

    /** Persists a recorded session event. */
    internal suspend fun writeEvent(event: RecordedEvent) {
        // Copies the recorded event field for field into a database row. It is used for pause and
        // resume events, and it is internal so the event sink can use it as well.
        container().workoutRepository.addEvent(
            SessionEventEntity(
                sessionId = event.sessionId,
                elapsedMs = event.elapsedMs,
                wallClockMs = event.wallClockMs,
                type = event.type,
                stepIndex = event.stepIndex,
            ),
        )
    }

    /**
     * Closes speech before pausing, so no queued cue plays during the pause. The event is written
     * only when the session returns one.
     */
    private suspend fun pauseWorkout() {
        if (finished.get()) return
        // With no workout the command only leaves the foreground again.
        val session = gate.withLock { workout } ?: return shutdown()
        // Setting speechOpen false first means the actor and any job that survives silence drop
        // their cues.
        speechOpen = false
        silence()
        val event = session.pause()
        if (event != null) writeEvent(event)
    }

    private suspend fun resumeWorkout() {
        if (finished.get()) return
        val session = gate.withLock { workout } ?: return shutdown()
        // Reopens speech for new requests only. Cues dropped during the pause are not queued
        // again.
        speechOpen = true
        val event = session.resume()
        if (event != null) writeEvent(event)
    }

    private suspend fun stopWorkout() {
        val session = gate.withLock { workout } ?: return shutdown()
        // With two Stop commands, both can get past the lookup, but only the first one to flip
        // this flag goes on. The second returns without calling shutdown.
        if (!finished.compareAndSet(false, true)) return
        container().bleHeartRateSource.endWorkout()
        // The order matters: the strap is released, the session stops, and the row is completed
        // before live updates end and the final state is published.
        val stopped = session.stop()
        val c = container()
        c.workoutRepository.completeSession(stopped.sessionId, stopped.endWallMs, stopped.activeMs)
        // The final state is published only after the live updates have ended.
        updates?.cancel()
        // join waits until the collector has truly finished, so no late live update can overwrite
        // the final state published next.
        updates?.join()
        c.activeWorkout.publish(
            LiveWorkoutState(
                activeMs = stopped.activeMs,
                sessionId = stopped.sessionId,
            ),
        )
        // closeSpeaker runs before shutdown, so the speaker stops and shuts down while the scope
        // is still alive.
        c.activeWorkout.onServiceStopped()
        closeSpeaker()
        shutdown()
    }

    // --- Coaching audio ---

    /** One consumer decides every speech request in arrival order. */
    private fun startSpeechActor() {
        // Requests are decided one at a time. A decide step that suspends on settings delays later
        // requests, but deliver returns at once because it only launches a job.
        scope.launch {
            for (work in speechRequests) {
                val cue = when (work) {
                    is SpeechWork.Step -> decideStep(work)
                    is SpeechWork.Countdown -> decideCountdown(work)
                    is SpeechWork.Complete -> decideComplete(work)
                    is SpeechWork.Warning -> decideWarning(work)
                    is SpeechWork.SignalLost -> decideSignalLost(work)
                }
                if (cue != null) deliver(cue)
            }
        }
    }

    internal fun enqueueStep(index: Int) {
        // The noticed-at time uses the elapsed-realtime clock, so time spent in the queue counts
        // toward a cue's lateness.
        speechRequests.trySend(SpeechWork.Step(index, container().clock.elapsedRealtimeMs()))
    }

    internal fun enqueueWarning(warning: HrWarning, zone: Int) {
        speechRequests.trySend(SpeechWork.Warning(warning, zone, container().clock.elapsedRealtimeMs()))
    }

    internal fun enqueueSignalLost() {
        speechRequests.trySend(SpeechWork.SignalLost(container().clock.elapsedRealtimeMs()))
    }

    /** Queues a countdown check once the running step is in its last 30 s (plus slack). */
    internal fun enqueueCountdown(state: LiveWorkoutState) {
        // These checks are cheap and run first. Each call that passes queues a fresh request, and
        // the announcer decides whether anything is spoken.
        if (!runningPlan || !speechOpen || state.complete || state.paused) return
        val stepIndex = state.stepIndex ?: return
        // A request is queued only once the remaining time is at most COUNTDOWN_30_MS plus the
        // 2000 ms slack. Any earlier call returns here.
        if (state.stepRemainingMs > COUNTDOWN_30_MS + COUNTDOWN_SLACK_MS) return
        val timeline = spokenTimeline ?: return
        // A step index outside the timeline drops the request silently.
        val step = timeline.steps.getOrNull(stepIndex) ?: return
        speechRequests.trySend(
            SpeechWork.Countdown(
                stepIndex,
                step.durationMs,
                state.stepRemainingMs,
                timeline.steps.getOrNull(stepIndex + 1)?.label,
                container().clock.elapsedRealtimeMs(),
            ),
        )
    }

    /**
     * Builds the step text from the step and the one before it. The previous step supplies the old
     * resistance and tells the text whether this is the first step. A timeline without an exercise
     * type produces no step speech.
     */
    private suspend fun decideStep(work: SpeechWork.Step): Cue? {
        if (finished.get() || !speechOpen) return null
        val timeline = spokenTimeline ?: return null
        val type = timeline.exerciseType ?: return null
        val step = timeline.steps.getOrNull(work.index) ?: return null
        val previous = timeline.steps.getOrNull(work.index - 1)
        val c = container()
        val unit = c.settingsRepository.paceUnit.first()
        val text = stepAnnouncement(
            type,
            step.label,
            step.durationMs,
            step.targetZone,
            step.speedDeciKmh,
            step.resistance,
            step.rpm,
            previous?.resistance,
            previous != null,
            unit,
        )
        // Passing both the noticed-at time and the current time lets the announcer judge how late
        // the cue already is.
        return announcer.step(text, work.noticedAtMs, c.clock.elapsedRealtimeMs(), currentPolicy())
    }

    private suspend fun decideCountdown(work: SpeechWork.Countdown): Cue? {
        if (finished.get() || !speechOpen) return null
        val policy = currentPolicy()
        val now = container().clock.elapsedRealtimeMs()
        // Time spent in the queue counts against the step unless the workout is paused.
        val waited = if (policy.paused) 0L else (now - work.noticedAtMs).coerceAtLeast(0L)
        return announcer.onCountdown(
            work.stepIndex,
            work.stepDurationMs,
            (work.remainingMs - waited).coerceAtLeast(0L),
            work.nextLabel,
            policy,
        )
    }

    private suspend fun decideWarning(work: SpeechWork.Warning): Cue? {
        if (finished.get() || !speechOpen) return null
        val now = container().clock.elapsedRealtimeMs()
        // The permission is computed from the policy at decision time. Whether the warning is then
        // spoken is left to the announcer.
        return announcer.offer(
            heartRateWarningAnnouncement(work.zone, work.warning),
            AnnouncementKind.WARNING,
            work.noticedAtMs,
            now,
            warningAllowed(currentPolicy()),
        )
    }

    private suspend fun decideSignalLost(work: SpeechWork.SignalLost): Cue? {
        if (finished.get() || !speechOpen) return null
        val now = container().clock.elapsedRealtimeMs()
        return announcer.offer(
            signalLostAnnouncement(),
            AnnouncementKind.SIGNAL_LOST,
            work.noticedAtMs,
            now,
            signalLostAllowed(currentPolicy()),
        )
    }

    private suspend fun decideComplete(work: SpeechWork.Complete): Cue? {
        if (finished.get() || !speechOpen) return null
        return announcer.step(
            workoutCompleteAnnouncement(),
            work.noticedAtMs,
            container().clock.elapsedRealtimeMs(),
            currentPolicy(),
        )
    }

    /**
     * Settings are read again for each decision, so a change to voice settings, mute or pause
     * applies to the next cue. The paused flag comes from the running session's live state, and is
     * false when there is none.
     */
    private suspend fun currentPolicy(): SpeechPolicy {
        val c = container()
        val settings = c.settingsRepository.voiceSettings.first()
        return SpeechPolicy(
            settings.enabled,
            settings.steps,
            settings.countdowns,
            c.featureAccess.canUseVoiceCoaching,
            c.activeWorkout.voiceMuted.value,
            workout?.state?.value?.paused == true,
            settings.warnings,
        )
    }

    /** Speaks [cue] under a new generation; any older request in flight loses its turn. */
    private fun deliver(cue: Cue) {
        // When speech is closed, the cue is handed back to the announcer as ended, so the
        // announcer does not wait on a cue that will never play.
        if (!speechOpen) {
            announcer.speechEnded(cue.id)
            return
        }
        val decidedAt = container().clock.elapsedRealtimeMs()
        // The bump makes any earlier job stale. Clearing awaitingGeneration means the finish
        // report from an utterance still playing no longer matches.
        val generation = synchronized(speechLock) {
            val next = ++speechGeneration
            awaitingGeneration = NO_SPEECH
            next
        }
        val job = scope.launch {
            // A cue is dropped once it is more than 3 s late, counting what it was late on arrival.
            val waited = (container().clock.elapsedRealtimeMs() - decidedAt).coerceAtLeast(0L)
            // The wait budget is the lateness allowance minus the lateness already carried and the
            // time spent so far. With a 3 000 ms allowance, a cue 1 000 ms late that waited 200 ms
            // gets 1 800 ms. A budget of zero ends the delivery without speaking.
            val cueSpeaker = awaitSpeaker((SPEAK_LATE_MS - cue.lateMs - waited).coerceAtLeast(0L))
            // A newer delivery or a silence has taken over. Returning without endSpeech leaves the
            // announcer to the newer owner.
            if (!stillCurrent(generation)) return@launch
            if (cueSpeaker == null || !speechOpen) {
                endSpeech(generation)
                return@launch
            }
            // Lateness is checked again after waiting for the speaker, because the wait itself may
            // have pushed the cue over the allowance.
            val late = (container().clock.elapsedRealtimeMs() - decidedAt).coerceAtLeast(0L)
            if (cue.lateMs + late > SPEAK_LATE_MS) {
                endSpeech(generation)
                return@launch
            }
            // The policy is read again because mute, pause or settings may have changed while the
            // job waited.
            if (stillAllowed(cue, currentPolicy())) {
                withContext(Dispatchers.Main) {
                    deliverCue(generation, cueSpeaker, cue)
                }
                return@launch
            }
            endSpeech(generation)
        }
        // The new job is recorded before the old one is cancelled. If the old one still reaches
        // endSpeech, the generation bump has already made it a no-op.
        val previous = speechJob
        speechJob = job
        previous?.cancel()
    }

    private fun stillAllowed(
        cue: Cue,
        policy: SpeechPolicy,
    ): Boolean = when (cue.kind) {
        // Step cues need voice enabled, step announcements on, voice coaching access, no mute and
        // no pause. The other kinds use the shared allowance checks.
        AnnouncementKind.STEP -> policy.voiceEnabled && policy.voiceSteps && policy.canUseVoiceCoaching && !policy.muted && !policy.paused
        AnnouncementKind.COUNTDOWN -> countdownAllowed(policy)
        AnnouncementKind.WARNING -> warningAllowed(policy)
        AnnouncementKind.SIGNAL_LOST -> signalLostAllowed(policy)
    }

    internal fun stillCurrent(generation: Int): Boolean = synchronized(speechLock) { generation == speechGeneration }

    /** Ends [generation]'s speech, unless a newer request has already taken over. */
    internal fun endSpeech(generation: Int) {
        // The check and the reset happen under the lock, so a stale job cannot clear the state of
        // a newer generation.
        val ended = synchronized(speechLock) {
            if (generation != speechGeneration) {
                false
            } else {
                awaitingGeneration = NO_SPEECH
                true
            }
        }
        if (ended) announcer.speechEnded()
    }

    /** Reports the end of an utterance only if it belongs to the current generation. */
    internal fun onUtteranceFinished() {
        // A finish counts only while awaitingGeneration is set and equals the current generation.
        // deliver, silence and endSpeech all reset it, so a report from an interrupted utterance
        // is ignored.
        val ended = synchronized(speechLock) {
            val awaiting = awaitingGeneration
            if (awaiting != NO_SPEECH && awaiting == speechGeneration) {
                awaitingGeneration = NO_SPEECH
                true
            } else {
                false
            }
        }
        if (ended) announcer.speechEnded()
    }

    // --- plumbing ---

    /** Cancels any pending or playing speech. */
    private suspend fun silence() {
        // The bump makes the pending job and any playing utterance's finish report stale. The
        // announcer is then told that speech has ended, whatever was in flight.
        synchronized(speechLock) {
            speechGeneration++
            awaitingGeneration = NO_SPEECH
        }
        speechJob?.cancel()
        withContext(Dispatchers.Main) { speaker?.stopSpeaking() }
        announcer.speechEnded()
    }

    /** Wait at most [budgetMs] for the current speaker to become ready. */
    private suspend fun awaitSpeaker(budgetMs: Long): Speaker? {
        // withTimeoutOrNull gives up at once when the budget is zero, so a cue with no time left
        // gets null and its speech is ended.
        if (budgetMs < 0L) return null
        val s = speaker ?: return null
        val status = withTimeoutOrNull(budgetMs) { awaitSpeakerStatus(s) }
        // The identity check drops a speaker that a new workout replaced during the wait, as well
        // as any status other than Ready.
        return s.takeIf { status == SpeakerStatus.Ready && it === speaker }
    }

    /**
     * Speech is closed and silenced before the references are dropped, so no job can pick up this
     * speaker again. Then it is shut down on Main.
     */
    private suspend fun closeSpeaker() {
        speechOpen = false
        silence()
        speechJob = null
        val s = speaker
        speaker = null
        spokenTimeline = null
        if (s == null) return
        withContext(Dispatchers.Main) { s.shutdown() }
    }

    private suspend fun shutdown() {
        withContext(Dispatchers.Main) {
            // STOP_FOREGROUND_REMOVE also takes down the ongoing notification.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /** Enters the foreground as a connected-device service. */
    private fun startInForeground(state: LiveWorkoutState) {
        // Every command runs through this before it does any work. The connected-device type has
        // to match the service's declared foreground type.
        startForeground(NOTIFICATION_ID, buildNotification(state), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
    }

    /** Keeps the ongoing notification in step with the live state. */
    internal fun updateNotification(state: LiveWorkoutState) {
        // Posting again under the same id replaces the ongoing notification rather than adding a
        // second one.
        getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, buildNotification(state))
    }

    /**
     * The text is chosen in a fixed order: paused, then signal lost, then plan complete, then the
     * current step, then plain recording. A paused plan workout shows the paused text even in the
     * middle of a step.
     */
    private fun buildNotification(state: LiveWorkoutState): Notification {
        val elapsed = formatActiveDuration(state.activeMs)
        val stepName = state.stepIndex?.let { stepLabels.getOrNull(it) }
        val text = if (state.paused) {
            getString(R.string.notification_paused, elapsed)
        } else if (state.signalLost) {
            getString(R.string.notification_signal_lost, elapsed)
        } else if (runningPlan && state.complete) {
            getString(R.string.notification_workout_complete, elapsed)
        } else if (runningPlan && stepName != null) {
            // Integer division truncates the remaining time, so 29 999 ms shows as 29 seconds.
            getString(R.string.notification_step, stepName, formatZoneTime(state.stepRemainingMs / 1_000))
        } else {
            val bpm = state.currentBpm
                ?.let { getString(R.string.notification_bpm, it) }
                ?: getString(R.string.heart_rate_unavailable)
            getString(R.string.notification_recording, elapsed, bpm)
        }
        // The notification is ongoing and silent and alerts only once, so frequent updates do not
        // make a sound or vibrate.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_favorite)
            .setContentTitle(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_WORKOUT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(openLiveIntent())
            .build()
    }

    /**
     * The request code is fixed and FLAG_UPDATE_CURRENT is set, so every notification reuses one
     * PendingIntent. SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward with the
     * open-live action.
     */
    private fun openLiveIntent(): PendingIntent {
        val open = Intent(this, MainActivity::class.java).apply {
            action = ACTION_OPEN_LIVE
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        return PendingIntent.getActivity(
            this,
            0,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * The channel is low importance, with no sound, vibration or badge, which matches the silent
     * builder flags.
     */
    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_workout),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }

    internal fun container(): AppContainer = (application as ZonalApplication).container

    /**
     * A missing extra, or a value of zero or less, gives null. For example, a plan id of 0 starts
     * a plain recording.
     */
    private fun planIdOrNull(intent: Intent?): Long? =
        intent?.takeIf { it.hasExtra(EXTRA_PLAN_ID) }?.getLongExtra(EXTRA_PLAN_ID, 0L)?.takeIf { it > 0L }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Cleanup runs here even when stopWorkout never ran: the strap workout ends and the
     * active-workout holder is told that the service stopped. The scope is cancelled last, after
     * these calls.
     */
    override fun onDestroy() {
        speechJob?.cancel()
        speaker?.shutdown()
        speaker = null
        // The strap monitor does not outlive the service.
        container().bleHeartRateSource.endWorkout()
        container().activeWorkout.onServiceStopped()
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * These intent actions select the service command. OPEN_LIVE is used only for the
         * notification's tap intent to MainActivity.
         */
        const val ACTION_START = "app.zonal.workout.START"
        const val ACTION_STOP = "app.zonal.workout.STOP"
        const val ACTION_PAUSE = "app.zonal.workout.PAUSE"
        const val ACTION_RESUME = "app.zonal.workout.RESUME"
        const val ACTION_OPEN_LIVE = "app.zonal.workout.OPEN_LIVE"

        /** Optional plan. Without it the workout is a plain recording. */
        const val EXTRA_PLAN_ID = "app.zonal.workout.PLAN_ID"
        private const val CHANNEL_ID = "workout"
        private const val NOTIFICATION_ID = 1001
        private const val COUNTDOWN_SLACK_MS = 2000L
        /**
         * Marks that no utterance is awaited. Every generation starts at 1, so it can never equal
         * a real generation.
         */
        private const val NO_SPEECH = -1
    }

    /** A created session and its row id, handed out of the lock. */
    private class PreparedSession(
        val session: WorkoutSession,
        val sessionId: Long,
    )
}
