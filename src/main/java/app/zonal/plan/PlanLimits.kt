package app.zonal.plan

/** A plan is named 1–40 characters. */
const val NAME_MIN_LENGTH = 1

const val NAME_MAX_LENGTH = 40

/** A step is labelled 1–30 characters. */
const val LABEL_MIN_LENGTH = 1

const val LABEL_MAX_LENGTH = 30

/** A step runs 15 seconds to 2 hours, in whole 15-second increments. */
const val DURATION_MIN_MS = 15_000L

const val DURATION_MAX_MS = 2 * 60 * 60 * 1_000L

const val DURATION_STEP_MS = 15_000L

/** Pass count band of a repeat block. */
const val REPEAT_MIN = 2

const val REPEAT_MAX = 20

/**
 * This lies outside the 2–20 repeat band, so repeatCount alone tells a plain block from a repeat
 * block.
 */
const val PLAIN_STEP_REPEAT_COUNT: Int = 1

/** Upper bound on the expanded runtime length of a plan. */
const val MAX_EXPANDED_STEPS = 100

/** Speed band in deci-km/h: 1–25 km/h. */
const val SPEED_MIN_DECI_KMH = 10

/**
 * 250 deci-km/h is 25 km/h; both band ends lie on the 5-tick ladder.
 */
const val SPEED_MAX_DECI_KMH = 250

/** Deci-km/h ticks of the speed half-stepper: every allowed value is one press away. */
const val SPEED_STEP_DECI_KMH = 5

/** Resistance level band. */
const val RESISTANCE_MIN = 1

const val RESISTANCE_MAX = 30

/** Cadence band in rpm, in 5 rpm ticks. */
const val RPM_MIN = 20

const val RPM_MAX = 200

const val RPM_STEP = 5

/** Every problem that would make [plan] unsafe or impossible to run. Empty means runnable. */
fun validate(plan: WorkoutPlan): List<PlanProblem> = buildList {
	// isBlank also catches the empty name. Nothing is trimmed here; preparedForSave does that
	// first, so the length counts the stored text.
	if (plan.name.isBlank()) add(PlanProblem.NameBlank)
	if (plan.name.length > NAME_MAX_LENGTH) add(PlanProblem.NameTooLong(plan.name.length))
	plan.blocks.forEachIndexed { blockIndex, block ->
		if (block.repeatCount !in allowedRepeatCounts()) {
			add(PlanProblem.RepeatCountOutOfRange(blockIndex, block.repeatCount))
		}
		block.steps.forEachIndexed { stepIndex, step ->
			addAll(step.problems(blockIndex, stepIndex))
		}
	}
	// Also true for a plan without blocks.
	if (plan.blocks.all { it.steps.isEmpty() }) {
		add(PlanProblem.NoSteps)
	}
	// The limit applies to the expanded plan, not to the steps as written. It is checked even when
	// other problems were found.
	val expandedSize = plan.expand().steps.size
	if (expandedSize > MAX_EXPANDED_STEPS) add(PlanProblem.TooManySteps(expandedSize))
}

private fun PlanStep.problems(blockIndex: Int, stepIndex: Int): List<PlanProblem> = buildList {
	if (label.isBlank()) add(PlanProblem.LabelBlank(blockIndex, stepIndex))
	if (label.length > LABEL_MAX_LENGTH) add(PlanProblem.LabelTooLong(blockIndex, stepIndex, label.length))
	if (durationMs !in DURATION_MIN_MS..DURATION_MAX_MS) {
		add(PlanProblem.DurationOutOfRange(blockIndex, stepIndex, durationMs))
	}
	// Checked apart from the range, so one duration can report both problems; 0 is a multiple yet
	// out of range.
	if (durationMs % DURATION_STEP_MS != 0L) {
		add(PlanProblem.DurationNotMultipleOfStep(blockIndex, stepIndex, durationMs))
	}
	// An absent target is never a problem; only set values are checked.
	speedDeciKmh?.let { deci ->
		if (!deci.isAllowedSpeed()) add(PlanProblem.SpeedOutOfRange(blockIndex, stepIndex, deci))
	}
	resistance?.let { level ->
		if (level !in RESISTANCE_MIN..RESISTANCE_MAX) {
			add(PlanProblem.ResistanceOutOfRange(blockIndex, stepIndex, level))
		}
	}
	rpm?.let { value ->
		if (!value.isAllowedRpm()) add(PlanProblem.RpmOutOfRange(blockIndex, stepIndex, value))
	}
}

/** Allowed speed: within the band and on an exact ladder tick. */
private fun Int.isAllowedSpeed(): Boolean =
	this in SPEED_MIN_DECI_KMH..SPEED_MAX_DECI_KMH && this % SPEED_STEP_DECI_KMH == 0

/** Allowed cadence: within the band and on an exact ladder tick. */
private fun Int.isAllowedRpm(): Boolean =
	this in RPM_MIN..RPM_MAX && this % RPM_STEP == 0

/** A pass count is either the one plain-step pass or an in-band repeat pass count. */
private fun allowedRepeatCounts(): Set<Int> =
	setOf(PLAIN_STEP_REPEAT_COUNT) + (REPEAT_MIN..REPEAT_MAX)
