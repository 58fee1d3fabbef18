package app.zonal.workout

/** Each step starts at the sum of the durations before it. */
fun plannedStepStartsMs(durationsMs: List<Long>): List<Long> =
    durationsMs.runningFold(0L) { start, duration -> start + duration }.dropLast(1)

/**
 * Line the planned starts up against what was measured. The earliest mark
 * wins per step.
 */
fun compareStepStarts(
    plannedStartMs: List<Long>,
    marks: List<StepMark>,
): List<StepTimingDifference> {
    val firstSeen = HashMap<Int, Long>()
    for (mark in marks) {
        val existing = firstSeen[mark.stepIndex]
        // Keep the smallest elapsed time, so mark order never matters.
        if (existing == null || mark.elapsedMs < existing) firstSeen[mark.stepIndex] = mark.elapsedMs
    }
    // Marks with no planned start at their index are dropped; a positive difference means the step
    // was seen late.
    return plannedStartMs.mapIndexed { index, planned ->
        val observed = firstSeen[index]
        StepTimingDifference(
            stepIndex = index,
            plannedStartMs = planned,
            observedMs = observed,
            differenceMs = observed?.let { it - planned },
        )
    }
}
