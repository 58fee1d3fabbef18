package app.zonal.stats

import app.zonal.zones.ZoneSet

/**
 * Summary figures for a workout, computed once.
 *
 * The durations are in milliseconds. [totalElapsedMs] is the wall-clock span of the workout, and
 * it is *not* the sum of the zone seconds.
 */
data class WorkoutStats(
    val averageBpm: Int?,
    val maxBpm: Int?,
    val minBpm: Int?,
    val activeDurationMs: Long,
    val totalElapsedMs: Long,
    /** Null when there was no zone set to classify against. */
    val zones: ZoneSeconds?,
)

/**
 * Scores a set of samples against a workout's own time axis.
 */
fun workoutStats(
    samples: List<StatSample>,
    zones: ZoneSet?,
    activeDurationMs: Long,
    startWallMs: Long,
    endWallMs: Long,
): WorkoutStats = WorkoutStats(
    averageBpm = roundedMean(samples),
    maxBpm = samples.maxOfOrNull { it.bpm },
    minBpm = samples.minOfOrNull { it.bpm },
    activeDurationMs = activeDurationMs,
    totalElapsedMs = endWallMs - startWallMs,
    zones = zones?.let { zoneSeconds(samples, it) },
)

/** Mean bpm rounded to the nearest whole beat. */
private fun roundedMean(samples: List<StatSample>): Int? {
    if (samples.isEmpty()) return null

    // Summing as Long keeps a long workout from overflowing Int.
    val sum = samples.sumOf { it.bpm.toLong() }
    val count = samples.size.toLong()
    // Half-up rounding.
    return ((sum + count / 2) / count).toInt()
}

/**
 * The time at each effort, in seconds.
 *
 * Each sample is credited the time until the next one. A gap longer than [CREDITABLE_GAP_MS]
 * is not charged to the sample's zone: the sample gets [SAMPLE_CREDIT_MS] and the rest of the
 * gap counts as lost signal.
 */
private fun zoneSeconds(samples: List<StatSample>, zones: ZoneSet): ZoneSeconds {
    // Gaps are taken to the next sample, so the order must be by time. Equal times give a zero gap
    // and credit nothing.
    val sorted = samples.sortedBy { it.elapsedMs }
    val credited = LongArray(5)
    var belowZone1 = 0L
    var signalLost = 0L

    sorted.forEachIndexed { index, sample ->
        val held = if (index == sorted.lastIndex) {
            // The final sample has no successor, so it is credited one sample's worth of time.
            SAMPLE_CREDIT_MS
        } else {
            val gap = sorted[index + 1].elapsedMs - sample.elapsedMs
            if (gap <= CREDITABLE_GAP_MS) {
                gap
            } else {
                // A gap over five seconds credits only one second, and the rest counts as lost
                // signal: an 8,000 ms gap gives 1,000 ms to the zone and 7,000 ms to signalLost.
                SAMPLE_CREDIT_MS.also { signalLost += gap - SAMPLE_CREDIT_MS }
            }
        }

        when (val zone = zones.zoneFor(sample.bpm)) {
            null -> belowZone1 += held
            else -> credited[zone - 1] += held
        }
    }

    // Each bucket is truncated to whole seconds on its own, so the buckets can sum to less than
    // the credited time.
    return ZoneSeconds(
        zone1 = credited[0] / 1_000,
        zone2 = credited[1] / 1_000,
        zone3 = credited[2] / 1_000,
        zone4 = credited[3] / 1_000,
        zone5 = credited[4] / 1_000,
        belowZone1 = belowZone1 / 1_000,
        signalLost = signalLost / 1_000,
    )
}

private const val SAMPLE_CREDIT_MS = 1_000L

// Longest gap between samples that is credited in full to the earlier sample's zone.
private const val CREDITABLE_GAP_MS = 5_000L
