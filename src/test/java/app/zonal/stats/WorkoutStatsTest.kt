/*
 * Checks workoutStats on out-of-order samples. It averages the bpm and finds the max and min,
 * credits time to zones from each sample to the next, counts long gaps as lost signal, and returns
 * nulls when there are no samples.
 */
package app.zonal.stats

import app.zonal.zones.defaultZones
import org.junit.Assert.assertEquals
import org.junit.Test

class WorkoutStatsTest {
    @Test
    fun statsCreditTimeInZonesAndCountGapsAsLostSignal() {
        val samples = listOf(
            StatSample(4_000, 95),   // below zone 1 until 6 s
            StatSample(0, 110),      // zone 1 for 4 s
            StatSample(6_000, 130),  // zone 2; the 8 s gap credits 1 s, 7 s are lost
            StatSample(14_000, 185), // zone 5 for exactly 5 s
            StatSample(19_000, 186), // last sample: 1 s
        )
        // The average is 706 / 5 = 141.2, shown as 141, and the total elapsed is 31 000 − 1 000.
        // The zone seconds read zone 1 to 5, then below zone 1, then lost.
        val stats = workoutStats(samples, defaultZones(200), activeDurationMs = 20_000, startWallMs = 1_000, endWallMs = 31_000)
        assertEquals(WorkoutStats(averageBpm = 141, maxBpm = 186, minBpm = 95, activeDurationMs = 20_000,
            totalElapsedMs = 30_000, zones = ZoneSeconds(4, 1, 0, 0, 6, 2, 7)), stats)
        assertEquals(WorkoutStats(null, null, null, 0, 0, null), workoutStats(emptyList(), null, 0, 5, 5))
    }
}
