/*
 * Flattens a WorkoutPlan into a Timeline: blocks are walked in order, each block's steps are
 * repeated once per cycle, and every step gets a running 0-based index, a start offset and a
 * 1-based cycle number.
 */
package app.zonal.plan

import app.zonal.data.db.ExerciseType

data class Timeline(
    val steps: List<TimelineStep>,
    val totalDurationMs: Long,
    val exerciseType: ExerciseType? = null,
)

/** Expands a [WorkoutPlan] into a flat, time-ordered [Timeline] (repeats unrolled). */
fun WorkoutPlan.expand(): Timeline {
    val steps = mutableListOf<TimelineStep>()
    var cursorMs = 0L
    for (block in blocks) {
        // Negative counts act as zero, so that block adds no steps.
        val cycles = block.repeatCount.coerceAtLeast(0)
        for (cycle in 0 until cycles) {
            for (step in block.steps) {
                steps += TimelineStep(
                    index = steps.size,
                    label = step.label,
                    durationMs = step.durationMs,
                    targetZone = step.targetZone,
                    speedDeciKmh = step.speedDeciKmh,
                    rpm = step.rpm,
                    resistance = step.resistance,
                    note = step.note,
                    startMs = cursorMs,
                    repeatIndex = cycle + 1,
                    repeatCount = cycles,
                )
                // Added after the step is built, so 60 s and 30 s steps repeated twice start at 0,
                // 60000, 90000 and 150000 ms, with a total of 180000.
                cursorMs += step.durationMs
            }
        }
    }
    return Timeline(steps = steps, totalDurationMs = cursorMs, exerciseType = exerciseType)
}
