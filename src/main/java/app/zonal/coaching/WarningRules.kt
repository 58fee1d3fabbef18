/*
 * Decides when to warn that heart rate sits above or below the current step's target zone. update
 * is called repeatedly with active time; a warning fires only after GRACE_MS into the step and
 * OUTSIDE_MS of continuous time in the same out-of-band direction, then at most once per REPEAT_MS
 * per direction. Changing step index or start time resets all timers. shown() returns the band
 * last returned until heart rate returns to range or flips direction.
 */
package app.zonal.coaching

import app.zonal.zones.ZoneSet

class WarningRules {
    private var stepIndex: Int? = null
    private var stepStartMs: Long? = null
    private var outside: HrWarning? = null
    private var outsideSinceMs: Long? = null
    private var lastAboveMs: Long? = null
    private var lastBelowMs: Long? = null
    private var shownWarning: HrWarning? = null

    fun shown(): HrWarning? = shownWarning

    fun update(
        activeMs: Long,
        stepIndex: Int,
        stepStartMs: Long,
        targetZone: Int?,
        zones: ZoneSet?,
        bpm: Int?,
        paused: Boolean
    ): HrWarning? {
        // Cooldowns and outside timers never carry across steps.
        if (
            this.stepIndex != stepIndex ||
            this.stepStartMs != stepStartMs
        ) {
            clear()
            this.stepIndex = stepIndex
            this.stepStartMs = stepStartMs
        }
        val band = outsideBand(targetZone, zones, bpm)
        // Returning to range resets tracking, so the next excursion waits the full OUTSIDE_MS
        // again.
        if (band == null) {
            outside = null
            outsideSinceMs = null
            shownWarning = null
            return null
        }
        if (outside != band) {
            outside = band
            outsideSinceMs = activeMs
            shownWarning = null
        }
        // Pausing suppresses output but leaves the outside timer running on active time.
        if (paused) {
            return null
        }
        val markMs = outsideSinceMs ?: return null
        // Example: step starts at 0, outside since 50,000; at 65,000 only 15 s outside gives null;
        // at 70,000 both waits pass.
        if (activeMs - stepStartMs < GRACE_MS || activeMs - markMs < OUTSIDE_MS) {
            return null
        }
        val lastSame = if (band == HrWarning.ABOVE) lastAboveMs else lastBelowMs
        // Cooldown is per direction: an ABOVE at 70,000 repeats no sooner than 130,000, while
        // BELOW may still fire.
        if (lastSame != null && activeMs - lastSame < REPEAT_MS) {
            return null
        }
        if (band == HrWarning.ABOVE) {
            lastAboveMs = activeMs
        } else {
            lastBelowMs = activeMs
        }
        shownWarning = band
        return band
    }

    private fun clear() {
        outside = null
        outsideSinceMs = null
        lastAboveMs = null
        lastBelowMs = null
        shownWarning = null
    }

    private companion object {
        const val GRACE_MS = 60_000L
        const val OUTSIDE_MS = 20_000L
        const val REPEAT_MS = 60_000L
    }
}

internal fun outsideBand(targetZone: Int?, zones: ZoneSet?, bpm: Int?): HrWarning? {
    // The tolerance widens the zone's range on both sides; a missing zone set or reading, or a
    // zone outside 1..5, gives no band.
    val zone = targetZone?.takeIf { it in 1..5 } ?: return null
    val currentBpm = bpm ?: return null
    val range = zones?.rangeFor(zone) ?: return null
    return when {
        currentBpm > range.last + WARNING_TOLERANCE_BPM -> HrWarning.ABOVE
        currentBpm < range.first - WARNING_TOLERANCE_BPM -> HrWarning.BELOW
        else -> null
    }
}
