package app.zonal.stats

/**
 * How long the wearer sat at each effort, in whole seconds.
 */
data class ZoneSeconds(
    val zone1: Long,
    val zone2: Long,
    val zone3: Long,
    val zone4: Long,
    val zone5: Long,
    /** Time with a reading that falls in no zone. */
    val belowZone1: Long,
    /**
     * Time in gaps between samples too long to credit to an effort, beyond the one second
     * credited to the sample before the gap.
     */
    val signalLost: Long,
)
