/*
 * Records one live heart-rate workout. Readings from the source and a one-second tick are handled
 * under a shared mutex. Valid readings become samples stamped with active time, which excludes
 * paused time; these are buffered and handed to the sample sink every five seconds of active time.
 * Step starts from the optional interval engine and signal loss and recovery go to the event sink.
 * Each change publishes a fresh LiveWorkoutState snapshot. start launches the coroutine, pause and
 * resume move the session clock, and stop cancels the coroutine and then does the final flush.
 */
package app.zonal.workout

import app.zonal.chart.ChartSample
import app.zonal.chart.LIVE_WINDOW_MS
import app.zonal.coaching.HrWarning
import app.zonal.coaching.WarningRules
import app.zonal.core.Clock
import app.zonal.data.db.SessionEventType
import app.zonal.data.db.SessionStatus
import app.zonal.hr.HeartRateSource
import app.zonal.hr.HrReading
import app.zonal.hr.SignalRules
import app.zonal.plan.EngineState
import app.zonal.plan.IntervalEngine
import app.zonal.plan.StepStart
import app.zonal.plan.Timeline
import app.zonal.zones.ZoneSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Records one live session. Collaborators are injected at construction.
 */
class WorkoutSession(
    internal val source: HeartRateSource,
    private val clock: Clock,
    private val zones: ZoneSet?,
    private val sink: SampleSink,
    private val events: EventSink,
    private val scope: CoroutineScope,
    private val releaseSourceOnStop: Boolean = true,
    private val timeline: Timeline? = null,
    private val onSpokenWarning: (HrWarning, Int) -> Unit = { _, _ -> },
) {
    // Coroutine launched by start; start returns early while it is still active.
    private var job: Job? = null
    // Serialises the reading handler, the tick, pause, resume and stop, so they never see each
    // other's half-done updates.
    internal val mutex = Mutex()
    private var sessionId: Long = 0L
    // Elapsed-realtime baseline: readings older than this are dropped, and signal loss counts from
    // here until the first valid reading.
    private var startedAtElapsed = 0L

    // Active time of the last flush; the next flush is due once active time is FLUSH_INTERVAL_MS
    // past it.
    private var flushedThroughMs = 0L
    // Number of samples handed to the sink, reported as WorkoutStop.readings.
    private var storedCount = 0
    private val buffer = mutableListOf<RecordedSample>()

    private var currentBpm: Int? = null
    // Timestamp taken from the last valid reading itself, not from the clock when it was handled.
    private var lastValidAt: Long? = null
    private var running = false
    private var accumulatedPausedMs = 0L
    private var pausedAt: Long? = null
    private var signalLost = false
    // True between an emitted SIGNAL_LOST and its SIGNAL_RESTORED, so each outage yields exactly
    // one pair of events.
    private var lossRecorded = false
    // Rolling window of recent samples; shownChart is a snapshot of it taken at most once per
    // active second.
    private val chartSamples = ArrayDeque<ChartSample>()
    private var shownChart: List<ChartSample> = emptyList()
    private var shownChartActiveMs = 0L
    // Sentinel so the first refreshChart call always takes a snapshot.
    private var chartSecond = Long.MIN_VALUE

    private var engine: IntervalEngine? = null
    private var engineState: EngineState? = null
    // Step starts found inside start(), which cannot suspend, so they wait here for the coroutine
    // to send them.
    private val pendingStarts = mutableListOf<StepStart>()

    private val _state = MutableStateFlow(LiveWorkoutState())
    val state: StateFlow<LiveWorkoutState> = _state.asStateFlow()

    private val warningRules = WarningRules()

    fun start(sessionId: Long) {
        if (job?.isActive == true) return
        this.sessionId = sessionId
        this.startedAtElapsed = clock.elapsedRealtimeMs()
        flushedThroughMs = 0L
        storedCount = 0
        currentBpm = null
        lastValidAt = null
        running = true
        accumulatedPausedMs = 0L
        pausedAt = null
        signalLost = false
        lossRecorded = false
        buffer.clear()
        chartSamples.clear()
        shownChart = emptyList()
        shownChartActiveMs = 0L
        chartSecond = Long.MIN_VALUE
        pendingStarts.clear()
        engine = if (timeline != null) IntervalEngine(timeline) else null
        engineState = null
        // Step starts at active time zero are queued here and sent first thing inside the
        // coroutine.
        captureEngine(activeMs(clock.elapsedRealtimeMs()))
        publish(clock.elapsedRealtimeMs())
        job = scope.launch {
            mutex.withLock { flushPendingStarts() }
            val collector = launch {
                source.readings.collect { reading -> mutex.withLock { onReading(reading) } }
            }
            // Without the yield, readings emitted as soon as source.start runs could be missed by
            // a collector that has not yet subscribed.
            yield() // let the collector attach before streaming begins
            source.start()
            try {
                while (isActive) {
                    delay(TICK_MS)
                    // The tick keeps the clock, signal-loss detection, flushing and the chart
                    // moving when no readings arrive.
                    mutex.withLock { onTick() }
                }
            } finally {
                collector.cancel()
            }
        }
    }

    /** Flush remaining buffer, mark completed, and stop the source if [releaseSourceOnStop]. */
    suspend fun stop(): WorkoutStop {
        // Cleared under the lock first, so any handler that gets the lock before cancellation
        // takes effect returns at once.
        mutex.withLock { running = false }
        job?.cancel()
        // Joining ensures no reading or tick handler is still running before the final flush
        // below.
        job?.join()
        job = null
        return mutex.withLock {
            flushPendingStarts()
            val now = clock.elapsedRealtimeMs()
            // While paused, no loss or restore events are emitted at stop.
            if (pausedAt == null) syncSignal(now)
            val durationMs = activeMs(now)
            flush(durationMs)
            val stopped = WorkoutStop(
                sessionId = sessionId,
                activeMs = durationMs,
                endWallMs = clock.wallClockMs(),
                readings = storedCount,
            )
            // The final snapshot drops the step, target and chart fields, leaving them at
            // LiveWorkoutState defaults.
            _state.value = LiveWorkoutState(
                status = SessionStatus.COMPLETED,
                activeMs = durationMs,
                currentBpm = null,
                currentZone = null,
                zonesSet = zones != null,
                sessionId = sessionId,
                signalLost = false,
            )
            if (releaseSourceOnStop) source.stop()
            stopped
        }
    }

    /** Pause the session clock; samples and events are not recorded while paused. */
    suspend fun pause(): RecordedEvent? = mutex.withLock {
        // Returns null if stopped or already paused, so a repeated pause records no second event.
        if (!running || pausedAt != null) return@withLock null
        val now = clock.elapsedRealtimeMs()
        val durationMs = activeMs(now)
        // Flushing here hands off every sample taken up to the pause point.
        flush(durationMs)
        refreshChart(durationMs)
        pausedAt = now
        syncEngine(durationMs)
        syncSignal(now)
        publish(now)
        RecordedEvent(sessionId, SessionEventType.PAUSE, durationMs, clock.wallClockMs())
    }

    /** Resume after a pause; paused time never counts toward the session duration. */
    suspend fun resume(): RecordedEvent? = mutex.withLock {
        // Returns null when not paused, so resume without pause records nothing.
        val pausedFrom = pausedAt ?: return@withLock null
        if (!running) return@withLock null
        val now = clock.elapsedRealtimeMs()
        // Paused at 60_000 and resumed at 90_000 adds 30_000, so active time carries on from where
        // it froze.
        accumulatedPausedMs += now - pausedFrom
        pausedAt = null
        val durationMs = activeMs(now)
        syncEngine(durationMs)
        syncSignal(now)
        publish(now)
        RecordedEvent(sessionId, SessionEventType.RESUME, durationMs, clock.wallClockMs())
    }

    internal suspend fun onReading(reading: HrReading) {
        if (!running) return
        if (reading.elapsedRealtimeMs < startedAtElapsed) return
        val now = clock.elapsedRealtimeMs()
        // The engine only advances while unpaused, because active time is frozen during a pause.
        if (pausedAt == null) syncEngine(activeMs(now))
        // An invalid reading blanks the bpm but keeps lastValidAt, so loss is still measured from
        // the last good reading.
        if (!SignalRules.isValid(reading)) {
            currentBpm = null
            syncSignal(now)
            publish(now)
            return
        }
        // A reading that passes SignalRules but has no bpm is ignored without publishing.
        val bpm = reading.bpm ?: return
        currentBpm = bpm
        lastValidAt = reading.elapsedRealtimeMs
        syncSignal(now)
        if (pausedAt != null) {
            // Paused: live readings update state but are never recorded.
            publish(now)
            return
        }
        val durationMs = activeMs(now)
        // Each sample stores the engine step that is current at this moment, or null without a
        // timeline.
        buffer.add(RecordedSample(durationMs, reading.wallClockMs, bpm, engineState?.currentIndex))
        rememberChartSample(durationMs, bpm)
        publish(now)
        // With flushedThroughMs 10_000, a reading at active time 15_000 triggers a flush.
        if (durationMs - flushedThroughMs >= FLUSH_INTERVAL_MS) flush(durationMs)
    }

    private suspend fun onTick() {
        if (!running) return
        val now = clock.elapsedRealtimeMs()
        if (pausedAt == null) syncEngine(activeMs(now))
        syncSignal(now)
        if (pausedAt == null) {
            val durationMs = activeMs(now)
            // The tick also flushes, so a quiet source still has its buffer handed off on
            // schedule.
            if (durationMs - flushedThroughMs >= FLUSH_INTERVAL_MS) flush(durationMs)
            refreshChart(durationMs)
        }
        publish(now)
    }

    private suspend fun flush(durationMs: Long) {
        // Advanced even when the buffer is empty, so the next flush is timed from here.
        flushedThroughMs = durationMs
        if (buffer.isEmpty()) return
        // The batch is a copy, so clearing the buffer does not change what the sink receives.
        val batch = buffer.toList()
        buffer.clear()
        sink.onSamples(batch, durationMs)
        storedCount += batch.size
    }

    private fun publish(now: Long) {
        // Runs before the snapshot is built, because the snapshot reads warningRules.shown() after
        // the update.
        val warning = refreshWarning(now)
        val bpm = visibleBpm(now)
        val targetRange = targetRange()
        _state.value = LiveWorkoutState(
            status = SessionStatus.IN_PROGRESS,
            activeMs = activeMs(now),
            currentBpm = bpm,
            currentZone = bpm?.let { zones?.zoneFor(it) },
            zonesSet = zones != null,
            sessionId = sessionId,
            paused = pausedAt != null,
            signalLost = signalLost,
            stepIndex = engineState?.currentIndex,
            stepRemainingMs = engineState?.stepRemainingMs ?: 0L,
            complete = engineState?.complete ?: false,
            steps = timeline?.steps ?: emptyList(),
            exerciseType = timeline?.exerciseType,
            targetLowBpm = targetRange?.first,
            targetHighBpm = targetRange?.last,
            chartSamples = shownChart,
            chartActiveMs = shownChartActiveMs,
            zones = zones,
            hrWarning = if (pausedAt == null) warningRules.shown() else null,
        )
        // The spoken callback fires only when update returned a warning and the current step has a
        // target zone from 1 to 5.
        warning?.let { shown -> currentTargetZone()?.let { zone -> onSpokenWarning(shown, zone) } }
    }

    private fun refreshWarning(now: Long): HrWarning? {
        val index = engineState?.currentIndex
        val step = index?.let { timeline?.steps?.getOrNull(it) }
        return warningRules.update(
            activeMs = activeMs(now),
            stepIndex = index ?: NO_STEP,
            stepStartMs = step?.startMs ?: 0L,
            targetZone = step?.targetZone,
            zones = zones,
            bpm = visibleBpm(now),
            paused = pausedAt != null,
        )
    }

    private fun currentTargetZone(): Int? {
        val step = engineState?.currentIndex?.let { timeline?.steps?.getOrNull(it) } ?: return null
        return step.targetZone?.takeIf { it in 1..5 }
    }

    private fun rememberChartSample(durationMs: Long, bpm: Int) {
        chartSamples.addLast(ChartSample(durationMs, bpm))
        trimChart(durationMs)
    }

    private fun refreshChart(durationMs: Long) {
        val second = durationMs / 1000L
        // Active times 12_300 and 12_900 both fall in second 12, so the second call returns early.
        if (second == chartSecond) return
        chartSecond = second
        trimChart(durationMs)
        shownChart = chartSamples.toList()
        shownChartActiveMs = durationMs
    }

    private fun trimChart(durationMs: Long) {
        // Samples are appended in active-time order, so trimming from the front removes everything
        // older than the window.
        val cutoff = durationMs - LIVE_WINDOW_MS
        while (chartSamples.isNotEmpty() && chartSamples.first().elapsedMs < cutoff) {
            chartSamples.removeAt(0)
        }
    }

    private fun targetRange(): IntRange? {
        val step = engineState?.currentIndex?.let { timeline?.steps?.getOrNull(it) } ?: return null
        val zone = step.targetZone ?: return null
        if (zone !in 1..5) return null
        // Null when no zones are set or the step has no target zone from 1 to 5.
        return zones?.rangeFor(zone)
    }

    // Non-suspending twin of syncEngine: it queues step starts instead of sending them.
    private fun captureEngine(durationMs: Long) {
        val engine = engine ?: return
        engine.update(durationMs)?.let { update ->
            engineState = update.state
            pendingStarts.addAll(update.stepStarts)
        }
    }

    private suspend fun syncEngine(durationMs: Long) {
        val update = engine?.update(durationMs) ?: return
        engineState = update.state
        // Step starts are sent in the order the engine reports them.
        update.stepStarts.forEach { start -> emitStepStart(start) }
    }

    private suspend fun flushPendingStarts() {
        while (pendingStarts.isNotEmpty()) {
            val start = pendingStarts.first()
            emitStepStart(start)
            // Removed only after emitStepStart returns, so a start whose send throws stays queued.
            pendingStarts.removeAt(0)
        }
    }

    private suspend fun emitStepStart(start: StepStart) {
        events.onEvent(
            RecordedEvent(sessionId, SessionEventType.STEP_START, start.startMs, clock.wallClockMs(), start.index),
        )
    }

    private fun signalMissing(now: Long): Boolean =
        now - (lastValidAt ?: startedAtElapsed) >= SIGNAL_LOST_AFTER_MS

    private suspend fun syncSignal(now: Long) {
        val missing = signalMissing(now)
        // While paused, the flag follows the signal but no events are sent and lossRecorded is
        // left as it is, so changes are reported after resume.
        if (pausedAt != null) {
            signalLost = missing
            return
        }
        when {
            missing -> {
                signalLost = true
                if (!lossRecorded) {
                    lossRecorded = true
                    emitSignal(SessionEventType.SIGNAL_LOST, now)
                }
            }
            // Restored is emitted only after a recorded loss.
            lossRecorded -> {
                signalLost = false
                lossRecorded = false
                emitSignal(SessionEventType.SIGNAL_RESTORED, now)
            }
            else -> signalLost = false
        }
    }

    private suspend fun emitSignal(type: SessionEventType, now: Long) {
        events.onEvent(RecordedEvent(sessionId, type, activeMs(now), clock.wallClockMs()))
    }

    private fun visibleBpm(now: Long): Int? {
        val bpm = currentBpm ?: return null
        val last = lastValidAt ?: return null
        // Last valid at 100_000 shows the bpm until 104_999 and blanks it at 105_000.
        return bpm.takeIf { now - last < STALE_AFTER_MS }
    }

    /**
     * Active session time: elapsed time since start, minus paused time, minus any pause that
     * is still in progress (so pausing freezes the clock immediately, not on resume).
     */
    private fun activeMs(now: Long): Long {
        val lastPauseDuration = pausedAt?.let { now - it } ?: 0L
        // Started at 0, with 20_000 paused earlier and paused again since 80_000, a call at 90_000
        // gives 90_000 - 20_000 - 10_000 = 60_000.
        return (now - startedAtElapsed - accumulatedPausedMs - lastPauseDuration).coerceAtLeast(0L)
    }

    companion object {
        // Visible BPM blanks after this long with no valid reading.
        private const val STALE_AFTER_MS = 5_000L

        // Signal-loss / recovery detection window.
        private const val SIGNAL_LOST_AFTER_MS = 5_000L

        /**
         * Measured in active time, so paused time never brings a flush closer.
         */
        private const val FLUSH_INTERVAL_MS = 5_000L
    }
}

private const val TICK_MS = 1_000L

const val SAMPLE_FLUSH_MS = 5_000L

private const val NO_STEP = -1
