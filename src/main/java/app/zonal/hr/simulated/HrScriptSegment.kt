package app.zonal.hr.simulated

/** One segment of a scripted BPM session. */
sealed interface HrScriptSegment {
    /**
     * Each second is one step. A value of 1 or less makes Ramp return to and Spike return peakBpm.
     */
    val seconds: Int

    /** Holds [bpm] steadily for [seconds]. */
    data class Steady(val bpm: Int, override val seconds: Int) : HrScriptSegment

    /** Linear ramp from [from] to [to] over [seconds]. */
    data class Ramp(val from: Int, val to: Int, override val seconds: Int) : HrScriptSegment

    /** Short spike to [peakBpm] and back over [seconds]. */
    data class Spike(val peakBpm: Int, override val seconds: Int) : HrScriptSegment

    /** Sensor dropout lasting [seconds]. */
    data class Dropout(override val seconds: Int) : HrScriptSegment
}
