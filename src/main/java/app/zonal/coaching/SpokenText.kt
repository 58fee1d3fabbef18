/*
 * Turns workout targets into the text the coach speaks or shows: short target instructions, step
 * announcements, countdowns, heart-rate warnings and end-of-workout lines. A step announcement is
 * built from a label, a spoken duration, a detail chosen by exercise type (walking or running
 * speed, or elliptical resistance and cadence) and a target zone, with the parts that are missing
 * dropped. The editor preview finds a step's first place in the expanded plan timeline and passes
 * its values into the same step announcement, so previews and live speech share one wording.
 */
package app.zonal.coaching

import app.zonal.data.db.ExerciseType
import app.zonal.data.settings.PaceUnit
import app.zonal.plan.PlanStep
import app.zonal.plan.StepMeta
import app.zonal.plan.WorkoutPlan
import app.zonal.plan.clearedForExerciseType
import app.zonal.plan.expand
import app.zonal.plan.formatKmh
import app.zonal.plan.formatMinPerKm
import app.zonal.plan.stepMeta

/**
 * A throwaway PlanStep carries the values so that stepMeta decides which targets apply to this
 * exercise type; cadence is shown as a bare number with no unit.
 */
fun shortInstruction(
    exerciseType: ExerciseType,
    speedDeciKmh: Int?,
    resistance: Int?,
    rpm: Int?,
    paceUnit: PaceUnit
): String? =
    when (val meta = stepMeta(PlanStep(label = "", durationMs = 0, speedDeciKmh = speedDeciKmh, rpm = rpm, resistance = resistance), exerciseType)) {
        StepMeta.None -> null
        is StepMeta.Pace -> paceText(meta.speedDeciKmh, paceUnit)
        is StepMeta.Resistance -> "Resistance ${meta.resistance}"
        is StepMeta.Cadence -> "${meta.rpm}"
        is StepMeta.ResistanceAndCadence -> "Resistance ${meta.resistance} · ${meta.rpm}"
    }

private fun paceText(speedDeciKmh: Int, paceUnit: PaceUnit): String? =
    if (speedDeciKmh <= 0) {
        null
    } else when (paceUnit) {
        PaceUnit.KMH -> formatKmh(speedDeciKmh)
        PaceUnit.MIN_PER_KM -> formatMinPerKm(speedDeciKmh)
    }

fun workoutCompleteAnnouncement(): String = "Workout complete. Hold to stop when you're ready to save."

fun heartRateWarningAnnouncement(zone: Int, warning: HrWarning): String =
    when (warning) {
        HrWarning.ABOVE -> "Heart rate above zone $zone. Ease off a little."
        HrWarning.BELOW -> "Heart rate below zone $zone. Pick it up a little."
    }

fun signalLostAnnouncement(): String = "Heart-rate signal lost."

/**
 * Only the exact marks COUNTDOWN_10_MS and COUNTDOWN_30_MS produce speech; a blank or missing next
 * label switches to the "you're done" wording.
 */
fun countdownAnnouncement(markMs: Long, nextLabel: String?): String? = when (markMs) {
    COUNTDOWN_10_MS -> "10 seconds."
    COUNTDOWN_30_MS -> {
        val label = nextLabel?.trim()?.takeIf(String::isNotBlank)
        if (label == null) "30 seconds, then you're done." else "30 seconds, then $label."
    }
    else -> null
}

fun stepAnnouncement(
    exerciseType: ExerciseType,
    label: String,
    durationMs: Long,
    targetZone: Int?,
    speedDeciKmh: Int?,
    resistance: Int?,
    rpm: Int?,
    previousResistance: Int?,
    hasPrevious: Boolean,
    paceUnit: PaceUnit
): String {
    // Example: "Warm up", 300,000 ms, zone 2, walking at 55 in KMH gives "Warm up. For the next 5
    // minutes, walk 5.5 kilometres an hour. Aim for zone 2."
    val detail = when (exerciseType) {
        ExerciseType.WALKING, ExerciseType.RUNNING -> paceDetail(exerciseType, speedDeciKmh, paceUnit)
        ExerciseType.ELLIPTICAL -> ellipticalDetail(resistance, rpm, previousResistance, hasPrevious)
    }
    val forTheNextText = forTheNext(durationMs, detail)
    val zoneText = targetZone?.takeIf { it in 1..5 }?.let { "Aim for zone $it." }
    val labelText = label.trim().takeIf(String::isNotBlank)?.let { "$it." }
    return listOfNotNull(labelText, forTheNextText, zoneText).joinToString(separator = " ")
}

/**
 * Values come from the timeline step, falling back to the plan's own step when the index lands
 * past the timeline; at timeline index 0, getOrNull(-1) gives no previous step, so resistance is
 * spoken as "set".
 */
fun editorStepAnnouncement(plan: WorkoutPlan, blockIndex: Int, stepIndex: Int, paceUnit: PaceUnit): String {
    val cleared = plan.clearedForExerciseType()
    val timeline = cleared.expand().steps
    val timelineIndex = cleared.firstTimelineIndex(blockIndex, stepIndex)
    val timelineStep = timeline.getOrNull(timelineIndex)
    val source = cleared.blocks.getOrNull(blockIndex)?.steps?.getOrNull(stepIndex)
    val previous = timelineStep?.let { timeline.getOrNull(timelineIndex - 1) }
    return stepAnnouncement(
        exerciseType = cleared.exerciseType,
        label = timelineStep?.label ?: source?.label.orEmpty(),
        durationMs = timelineStep?.durationMs ?: source?.durationMs ?: 0,
        targetZone = timelineStep?.targetZone ?: source?.targetZone,
        speedDeciKmh = timelineStep?.speedDeciKmh ?: source?.speedDeciKmh,
        resistance = timelineStep?.resistance ?: source?.resistance,
        rpm = timelineStep?.rpm ?: source?.rpm,
        previousResistance = previous?.resistance,
        hasPrevious = previous != null,
        paceUnit = paceUnit
    )
}

/** Index of the given step's first occurrence in the expanded timeline. */
private fun WorkoutPlan.firstTimelineIndex(blockIndex: Int, stepIndex: Int): Int {
    // Each earlier block adds repeatCount times its step count; example: blocks (repeat 3, 2
    // steps) and (repeat 1, 4 steps), block 1 step 2 gives 6 + 2 = 8.
    var index = 0
    for (i in 0 until blockIndex.coerceAtMost(blocks.size)) {
        val block = blocks[i]
        index += block.repeatCount.coerceAtLeast(0) * block.steps.size
    }
    val target = blocks.getOrNull(blockIndex) ?: return index
    // A block that never plays or has no steps returns where it would start, which can be the next
    // block's first step or past the end.
    if (target.repeatCount <= 0 || target.steps.isEmpty()) return index
    return index + stepIndex.coerceIn(0, target.steps.lastIndex)
}

private fun forTheNext(durationMs: Long, detail: String?): String {
    val duration = spokenDuration(durationMs)
    return if (detail.isNullOrBlank()) "For the next $duration." else "For the next $duration, $detail."
}

/**
 * Sub-second parts are dropped; exactly 60 or 3,600 seconds read as "minute" or "hour" so the
 * sentence becomes "For the next minute". Example: 3,725,000 ms gives "1 hour 2 minutes 5
 * seconds".
 */
private fun spokenDuration(durationMs: Long): String {
    val seconds = durationMs.coerceAtLeast(0) / 1_000
    if (seconds == 60L) return "minute"
    if (seconds == 3_600L) return "hour"
    val hours = seconds / 3_600
    val minutes = seconds % 3_600 / 60
    val remaining = seconds % 60
    val parts = buildList {
        if (hours > 0) add("$hours ${plural(hours, "hour")}")
        if (minutes > 0) add("$minutes ${plural(minutes, "minute")}")
        // The isEmpty check makes a zero duration read "0 seconds" instead of an empty string.
        if (remaining > 0 || isEmpty()) add("$remaining ${plural(remaining, "second")}")
    }
    return parts.joinToString(separator = " ")
}

private fun paceDetail(exerciseType: ExerciseType, speedDeciKmh: Int?, paceUnit: PaceUnit): String? {
    val speed = speedDeciKmh ?: return null
    if (speed <= 0) return null
    val mode = when (exerciseType) {
        ExerciseType.WALKING -> "walk"
        ExerciseType.RUNNING -> "run"
        ExerciseType.ELLIPTICAL -> return null
    }
    return "$mode ${spokenSpeed(speed, paceUnit)}"
}

private fun spokenSpeed(speedDeciKmh: Int, paceUnit: PaceUnit): String = when (paceUnit) {
    PaceUnit.KMH -> spokenKmh(speedDeciKmh)
    PaceUnit.MIN_PER_KM -> spokenMinPerKm(speedDeciKmh)
}

private fun spokenKmh(speedDeciKmh: Int): String {
    // Speed is in tenths of km/h; "kilometre" is singular only at exactly 10.
    val whole = speedDeciKmh / 10
    val tenth = speedDeciKmh % 10
    val number = if (tenth == 0) "$whole" else "$whole.$tenth"
    return "$number ${if (whole == 1 && tenth == 0) "kilometre" else "kilometres"} an hour"
}

private fun spokenMinPerKm(speedDeciKmh: Int): String {
    val speed = speedDeciKmh.toLong()
    // Seconds per kilometre is 36,000 divided by the speed, with half the speed added to round to
    // nearest; 55 gives 655, spoken "10 minutes 55 per kilometre". Callers pass only positive
    // speeds.
    val totalSec = (36_000L + speed / 2) / speed
    val minutes = totalSec / 60
    val seconds = totalSec % 60
    val time = when {
        minutes == 0L -> "$seconds ${plural(seconds, "second")}"
        seconds == 0L -> "$minutes ${plural(minutes, "minute")}"
        else -> "$minutes ${plural(minutes, "minute")} $seconds"
    }
    return "$time per kilometre"
}

private fun ellipticalDetail(
    resistance: Int?,
    rpm: Int?,
    previousResistance: Int?,
    hasPrevious: Boolean
): String? {
    // "keep" pairs with "at", the other verbs with "to"; previous 5 and current 7 gives "increase
    // the resistance to 7".
    val resistanceText = resistance?.let { current ->
        val verb = resistanceVerb(current, previousResistance, hasPrevious)
        "$verb the resistance ${if (verb == "keep") "at" else "to"} $current"
    }
    val cadenceText = rpm?.let {
        "hold $it"
    }
    return when {
        resistanceText != null && cadenceText != null -> "$resistanceText and $cadenceText"
        resistanceText != null -> resistanceText
        else -> cadenceText
    }
}

/**
 * With no earlier step, or one without resistance, the verb is "set".
 */
private fun resistanceVerb(current: Int, previous: Int?, hasPrevious: Boolean): String = when {
    !hasPrevious || previous == null -> "set"
    current > previous -> "increase"
    current < previous -> "lower"
    else -> "keep"
}

private fun plural(count: Long, singular: String): String = if (count == 1L) singular else "${singular}s"
