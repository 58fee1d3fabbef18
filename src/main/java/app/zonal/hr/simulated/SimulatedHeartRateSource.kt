/*
 * Plays a scripted heart-rate trace in a loop, publishing one jittered reading per second on a
 * shared flow and reporting connection state. start marks the source connected and launches a
 * single producer coroutine that walks the script segment by segment. play advances one step per
 * tick, and emitReading builds each reading from the clock. stop cancels the producer. The segment
 * and step positions are kept, so a later start resumes where playback stopped.
 */
package app.zonal.hr.simulated

import app.zonal.core.Clock
import app.zonal.hr.HeartRateSource
import app.zonal.hr.HrConnectionState
import app.zonal.hr.HrReading
import app.zonal.hr.SensorContact
import kotlin.random.Random
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Each segment step is one tick, so a segment's seconds value is also its number of ticks.
 */
private const val SAMPLE_PERIOD_MS = 1000L

class SimulatedHeartRateSource(
    private val clock: Clock,
    private val script: List<HrScriptSegment> = DefaultSimulatedScript,
    seed: Long = 1L,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : HeartRateSource {
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * The producer holds this lock for its whole loop, so a job started after stop waits until the
     * cancelled job releases it, and only one loop advances the shared indices at a time.
     */
    private val producer = Mutex()
    /**
     * Up to eight readings can be buffered for slow collectors before emit suspends.
     */
    private val _readings = MutableSharedFlow<HrReading>(extraBufferCapacity = 8)
    override val readings: Flow<HrReading> = _readings.asSharedFlow()
    private val _connectionState = MutableStateFlow(HrConnectionState.DISCONNECTED)
    override val connectionState: StateFlow<HrConnectionState> = _connectionState.asStateFlow()

    private var job: Job? = null
    /**
     * These indices survive stop, which is what lets a restart continue mid-segment.
     */
    private var segmentIndex = 0
    private var stepIndex = 0
    // A seeded jitter source keeps the rendered jitter deterministic for a given seed.
    private val random = Random(seed)

    override fun start() {
        // The empty check also keeps the modulo below from dividing by zero.
        if (script.isEmpty() || job?.isActive == true) return
        _connectionState.value = HrConnectionState.CONNECTED
        job = scope.launch {
            producer.withLock {
                while (isActive) {
                    // The modulo loops the script: with three segments, segmentIndex 4 plays
                    // segment 1.
                    val segment = script[segmentIndex % script.size]
                    // The position only moves on when the segment ran to its end, so a segment cut
                    // short by cancellation is resumed rather than skipped.
                    if (play(segment)) {
                        segmentIndex++
                        stepIndex = 0
                    }
                }
            }
        }
    }

    override fun stop() {
        job?.cancel()
        job = null
        _connectionState.value = HrConnectionState.DISCONNECTED
    }

    private suspend fun play(segment: HrScriptSegment): Boolean {
        while (stepIndex < segment.seconds && currentCoroutineContext().isActive) {
            val baseBpm = when (segment) {
                is HrScriptSegment.Steady -> segment.bpm
                is HrScriptSegment.Ramp -> rampBaseBpm(segment.from, segment.to, stepIndex, segment.seconds)
                is HrScriptSegment.Spike -> spikeBaseBpm(segment.peakBpm, stepIndex, segment.seconds)
                is HrScriptSegment.Dropout -> null // contact lost: no reading this tick
            }
            // A Dropout tick still counts a step and waits the full period, so the gap lasts as
            // long as its seconds value.
            if (baseBpm != null) emitReading(baseBpm)

            stepIndex++
            delay(SAMPLE_PERIOD_MS)
        }
        return stepIndex >= segment.seconds
    }

    private suspend fun emitReading(baseBpm: Int) {
        // The upper bound of nextInt is exclusive, so the jitter spans minus to plus
        // SIMULATED_JITTER_BPM inclusive; any result of zero or below becomes 1.
        val jittered = (baseBpm + random.nextInt(-SIMULATED_JITTER_BPM, SIMULATED_JITTER_BPM + 1)).coerceAtLeast(1)
        _readings.emit(
            HrReading(
                bpm = jittered,
                elapsedRealtimeMs = clock.elapsedRealtimeMs(),
                wallClockMs = clock.wallClockMs(),
                contactState = SensorContact.DETECTED,
            ),
        )
    }
}
