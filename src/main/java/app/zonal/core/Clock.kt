package app.zonal.core

import java.time.Instant
import java.time.ZoneId

/**
 * Injectable time source for timing-sensitive components.
 */
interface Clock {
    /** Monotonic milliseconds since boot; use for durations and intervals. */
    fun elapsedRealtimeMs(): Long

    /** Wall-clock milliseconds since epoch; use for labeling sessions by date. */
    fun wallClockMs(): Long
}

/** Calendar year of the current wall-clock time, in the given zone. */
fun Clock.currentYear(zoneId: ZoneId = ZoneId.systemDefault()): Int =
    Instant.ofEpochMilli(wallClockMs()).atZone(zoneId).year
