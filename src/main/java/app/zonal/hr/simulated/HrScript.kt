/*
 * Gives the base heart rate of the simulated strap for each one-second index of a ramp or spike
 * segment. DefaultSimulatedScript chains four such segments, and readings get up to
 * SIMULATED_JITTER_BPM of jitter either way.
 */
package app.zonal.hr.simulated

import kotlin.math.abs

/** Default script: a ramp, a steady stretch, a spike, then a dropout. */
val DefaultSimulatedScript: List<HrScriptSegment> = listOf(
    HrScriptSegment.Ramp(from = 100, to = 140, seconds = 20),
    HrScriptSegment.Steady(bpm = 142, seconds = 25),
    HrScriptSegment.Spike(peakBpm = 175, seconds = 10),
    HrScriptSegment.Dropout(seconds = 20),
)

/**
 * Linear ramp from [from] to [to]; the value at step [index] out of [seconds].
 */
fun rampBaseBpm(from: Int, to: Int, index: Int, seconds: Int): Int {
    // Guards the division by seconds - 1. Integer division truncates: 100→140 over 20 steps gives
    // 102 at index 1.
    if (seconds <= 1) return to
    return from + (to - from) * index / (seconds - 1)
}

/** [peakBpm] at the middle of the spike, falling by a fifth of it towards the edges. */
fun spikeBaseBpm(peakBpm: Int, index: Int, seconds: Int): Int {
    if (seconds <= 1) return peakBpm
    val center = (seconds - 1) / 2.0
    val trough = peakBpm - peakBpm / 5
    // v is 0 at the centre and 1 at either end. Peak 175 over 10 seconds gives 140 at index 0.
    val v = abs(index - center) / center
    // toInt truncates: index 4 of the same spike gives 175 − 35 × 0.111 ≈ 171.1, so 171; with an
    // even count no index sits on the centre, so the peak itself is never returned.
    return (peakBpm - (peakBpm - trough) * v).toInt()
}

/** Max ±BPM jitter added to simulated readings. */
const val SIMULATED_JITTER_BPM = 2
