package app.zonal.plan

/** One-line plan summary. Pure. */
fun planSummary(plan: WorkoutPlan): String {
    val timeline = plan.expand()
    val total = formatPlanDuration(timeline.totalDurationMs)
    // Structural summary: the first block with repeats renders as "20 min · 4 × 2:00 in Z2".
    plan.blocks.firstOrNull { it.repeatCount >= REPEAT_MIN && it.steps.isNotEmpty() }?.let { b ->
        val leaf = b.steps.first()
        // Only the block's first step is described, even when the block holds several steps.
        return "$total · ${b.repeatCount} × ${formatPlanDuration(leaf.durationMs)} ${zoneOrLabel(leaf.targetZone, leaf.label)}"
    }
    // Steady: "15 min · steady in Z3".
    return steadyDetail(timeline)?.let { "$total · steady $it" } ?: total
}

/**
 * Zones outside 1..5 fall back to the step label.
 */
private fun zoneOrLabel(targetZone: Int?, label: String): String =
    if (targetZone != null && targetZone in 1..5) "in Z$targetZone" else "in $label"

private fun steadyDetail(timeline: Timeline): String? {
    // Zone with the most total time, if any step targets one.
    zoneWithMostTime(timeline)?.let { return "in Z$it" }
    stepWithMostTime(timeline)?.label?.let { return "in $it" }
    return null
}

private fun zoneWithMostTime(timeline: Timeline): Int? {
    val ms = mutableMapOf<Int, Long>()
    for (s in timeline.steps) {
        val z = s.targetZone?.takeIf { it in 1..5 } ?: continue
        ms[z] = (ms[z] ?: 0L) + s.durationMs
    }
    // Only zones with a positive total count.
    return ms.entries.filter { it.value > 0L }.maxByOrNull { it.value }?.key
}

/**
 * On ties the first step wins. An empty timeline gives null, so the summary is just the total.
 */
private fun stepWithMostTime(timeline: Timeline): TimelineStep? =
    timeline.steps.maxByOrNull { it.durationMs }

/** "N min" when the seconds are zero, otherwise "m:ss". */
private fun formatPlanDuration(durationMs: Long): String {
    // Negative durations clamp to zero and sub-second remainders are dropped, so 90500 ms gives
    // "1:30" and 120000 ms gives "2 min".
    val total = (durationMs.coerceAtLeast(0L)) / 1000L
    val m = total / 60
    val s = total % 60
    return if (s == 0L) "$m min" else "$m:${s.toString().padStart(2, '0')}"
}
