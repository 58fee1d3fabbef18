package app.zonal.plan

import app.zonal.data.db.ExerciseType

/** A fresh draft: one plain 5-minute step to start from. */
fun newWorkoutPlan(): WorkoutPlan = WorkoutPlan(
	name = "",
	exerciseType = ExerciseType.WALKING,
	blocks = listOf(plainBlock(PlanStep(label = "Step 1", durationMs = NEW_STEP_DURATION_MS))),
)

/** "+ Step": adds another plain single-pass step. */
fun WorkoutPlan.plusPlainStep(): WorkoutPlan =
	copy(blocks = blocks + plainBlock(nextStep()))

/** "+ Repeat block": adds a Work/Recovery repeat pair the rider can tweak. */
fun WorkoutPlan.plusRepeatBlock(): WorkoutPlan =
	copy(
		blocks = blocks +
			PlanBlock(
				repeatCount = REPEAT_MIN,
				steps = listOf(
					PlanStep(label = "Work", durationMs = REPEAT_STEP_DURATION_MS),
					PlanStep(label = "Recovery", durationMs = REPEAT_STEP_DURATION_MS),
				),
			),
	)

/** Adds a step to a repeat block; plain blocks and invalid indices leave the draft unchanged. */
fun WorkoutPlan.plusStepInBlock(blockIndex: Int): WorkoutPlan {
	val block = blocks.getOrNull(blockIndex) ?: return this
	// Plain blocks are built with exactly one step, so only repeat blocks take siblings.
	if (block.repeatCount == PLAIN_STEP_REPEAT_COUNT) return this // plain step: no siblings
	return copy(
		blocks = blocks.mapIndexed { i, b ->
			if (i == blockIndex) b.copy(steps = b.steps + nextStep()) else b
		},
	)
}

/** Sets an existing repeat block's pass count, clamped to the allowed band. */
fun WorkoutPlan.withRepeatCount(blockIndex: Int, count: Int): WorkoutPlan {
	val block = blocks.getOrNull(blockIndex) ?: return this
	// A plain block keeps its single pass; clamping 1 into the repeat band would turn it into a
	// repeat block.
	if (block.repeatCount == PLAIN_STEP_REPEAT_COUNT) return this // plain step: pass count fixed
	val clamped = count.coerceIn(REPEAT_MIN, REPEAT_MAX)
	// An unchanged count returns this same draft rather than an equal copy.
	if (clamped == block.repeatCount) return this
	return copy(
		blocks = blocks.mapIndexed { i, b ->
			if (i == blockIndex) b.copy(repeatCount = clamped) else b
		},
	)
}

/** Half-stepper (`+` / `−` by [steps] notches) for a repeat block's pass count. */
fun WorkoutPlan.withRepeatSteps(blockIndex: Int, steps: Int): WorkoutPlan {
	val block = blocks.getOrNull(blockIndex) ?: return this
	// Clamping happens in withRepeatCount: at 19 passes, +3 gives 22 and lands on 20. A plain
	// block passes through and stays unchanged there.
	return withRepeatCount(blockIndex, block.repeatCount + steps)
}

/**
 * Removes the step at [address]; a block left without steps is removed as well.
 * Never lets the draft drop to zero steps — an invalid address or the final step is ignored.
 */
fun WorkoutPlan.withoutStep(address: StepAddress): WorkoutPlan {
	val totalSteps = blocks.sumOf { it.steps.size }
	// Checked before the address, so a one-step draft ignores every address.
	if (totalSteps <= 1) return this
	val block = blocks.getOrNull(address.blockIndex) ?: return this
	if (address.stepIndex !in block.steps.indices) return this
	val remaining = block.steps.filterIndexed { i, _ -> i != address.stepIndex }
	// No empty block is left behind. A plain block always goes this way, since it holds one step.
	val newBlocks = if (remaining.isEmpty()) {
		blocks.filterIndexed { i, _ -> i != address.blockIndex }
	} else {
		blocks.mapIndexed { i, b ->
			if (i == address.blockIndex) b.copy(steps = remaining) else b
		}
	}
	return copy(blocks = newBlocks)
}

/**
 * Applies [transform] to the step at [address]; an invalid address leaves the draft unchanged.
 */
fun WorkoutPlan.withStep(address: StepAddress, transform: (PlanStep) -> PlanStep): WorkoutPlan {
	if (!hasStep(address)) return this
	return copy(
		blocks = blocks.mapIndexed { i, block ->
			if (i != address.blockIndex) return@mapIndexed block
			block.copy(
				steps = block.steps.mapIndexed { j, step ->
					if (j == address.stepIndex) transform(step) else step
				},
			)
		},
	)
}

/**
 * Moves the block at [from] to index [to]. Out-of-range or identical indices leave the
 * draft unchanged; order is the only thing that shifts.
 */
fun WorkoutPlan.moveBlock(from: Int, to: Int): WorkoutPlan {
	if (from == to) return this
	if (from !in blocks.indices || to !in blocks.indices) return this
	// Removing first makes [to] the final index: [A, B, C] moved from 0 to 2 gives [B, C, A].
	return copy(blocks = blocks.moved(from, to))
}

/**
 * Moves the step at [from] to index [to] *within* the block at [blockIndex]. Reorder never
 * changes a block's membership. Out-of-range or identical indices leave the draft unchanged.
 */
fun WorkoutPlan.moveStep(blockIndex: Int, from: Int, to: Int): WorkoutPlan {
	val block = blocks.getOrNull(blockIndex) ?: return this
	if (from == to) return this
	if (from !in block.steps.indices || to !in block.steps.indices) return this
	return copy(
		blocks = blocks.mapIndexed { i, b ->
			if (i != blockIndex) return@mapIndexed b
			b.copy(steps = b.steps.moved(from, to))
		},
	)
}

/** Whether [address] currently points at a real step in this draft. */
fun WorkoutPlan.hasStep(address: StepAddress): Boolean =
	blocks.getOrNull(address.blockIndex)
		?.steps
		?.let { address.stepIndex in it.indices } == true

/**
 * Whether [address] points at a real step in a single-pass (non-repeat) block.
 */
fun WorkoutPlan.isPlainStep(address: StepAddress): Boolean {
	val block = blocks.getOrNull(address.blockIndex) ?: return false
	return block.repeatCount == PLAIN_STEP_REPEAT_COUNT && address.stepIndex in block.steps.indices
}

/** Whether the draft has at least two steps, so one of them can be removed. */
fun WorkoutPlan.canRemoveAStep(): Boolean = blocks.sumOf { it.steps.size } > 1

/**
 * The draft with user-entered text tidied up ahead of validation and saving: leading/trailing
 * whitespace trimmed from the plan name and every step label, then cleared for its exercise type.
 */
fun WorkoutPlan.preparedForSave(): WorkoutPlan =
	copy(
		name = name.trim(),
		blocks = blocks.map { block ->
			block.copy(
				steps = block.steps.map { step ->
					step.copy(label = step.label.trim())
				},
			)
		},
	).clearedForExerciseType()

/**
 * Example: 60_000 ms with +2 gives 90_000 ms. With −10 it would reach −90_000 and clamps to
 * 15_000.
 */
fun PlanStep.withDurationSteps(steps: Int): PlanStep =
	copy(durationMs = (durationMs + steps * DURATION_STEP_MS).coerceIn(DURATION_MIN_MS, DURATION_MAX_MS))

/** Speed is stored in deci-km/h; [SPEED_STEP_DECI_KMH] ticks keep every value allowed. */
fun PlanStep.withSpeedSteps(steps: Int): PlanStep =
	copy(
		speedDeciKmh = bumpOptional(speedDeciKmh, steps, SPEED_MIN_DECI_KMH, SPEED_MAX_DECI_KMH, SPEED_STEP_DECI_KMH),
	)

/**
 * Resistance moves one level per step; an absent level bumped by +1 becomes 1.
 */
fun PlanStep.withResistanceSteps(steps: Int): PlanStep =
	copy(resistance = bumpOptional(resistance, steps, RESISTANCE_MIN, RESISTANCE_MAX, 1))

/**
 * Example: absent with +1 becomes 20 rpm, and 20 with +3 becomes 35.
 */
fun PlanStep.withRpmSteps(steps: Int): PlanStep =
	copy(rpm = bumpOptional(rpm, steps, RPM_MIN, RPM_MAX, RPM_STEP))

private fun plainBlock(step: PlanStep): PlanBlock =
	PlanBlock(repeatCount = PLAIN_STEP_REPEAT_COUNT, steps = listOf(step))

private fun WorkoutPlan.nextStep(): PlanStep {
	// Numbered from the count of steps across all blocks, so a draft with 3 steps gets "Step 4".
	val number = blocks.sumOf { it.steps.size } + 1
	return PlanStep(label = "Step $number", durationMs = NEW_STEP_DURATION_MS)
}

/**
 * On an absent value, [steps] > 0 sets the band minimum and steps down leave it absent;
 * already-set values move by [increment] per step and clamp to the band.
 */
private fun bumpOptional(current: Int?, steps: Int, min: Int, max: Int, increment: Int): Int? =
	when {
		// Zero steps return the value as is, without clamping it into the band.
		steps == 0 -> current
		// Example: an absent speed with +1 becomes 10 deci-km/h (1 km/h).
		current == null -> if (steps > 0) min else null
		else -> (current + steps * increment).coerceIn(min, max)
	}

/** Returns a copy with the element at [from] moved to index [to]. */
private fun <T> List<T>.moved(from: Int, to: Int): List<T> =
	toMutableList().apply { add(to, removeAt(from)) }

private const val NEW_STEP_DURATION_MS = 5 * 60 * 1000L   // New steps default to a 5-minute leg

private const val REPEAT_STEP_DURATION_MS = 60 * 1000L    // Steps of a new repeat block default to 1 min
