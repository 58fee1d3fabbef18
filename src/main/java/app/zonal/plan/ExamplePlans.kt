package app.zonal.plan

import app.zonal.data.db.ExerciseType

/** One minute in milliseconds, the unit the example plans work in. */
private const val MINUTE_MS: Long = 60_000

/**
 * The starter plans shown as typical workouts; [testPlan] stays separate because it is a tuning
 * rig.
 */
fun examplePlans(): List<WorkoutPlan> = listOf(
    ellipticalIntervals(),
    runAndWalk(),
    zone2Walk(),
)

/**
 * An interval session on the elliptical: a moderate warm-up, five work and recovery repeats,
 * and an easy cool-down.
 */
fun ellipticalIntervals(): WorkoutPlan = WorkoutPlan(
    name = "Elliptical intervals",
    exerciseType = ExerciseType.ELLIPTICAL,
    blocks = listOf(
        single(PlanStep("Warm-up", 5 * MINUTE_MS, targetZone = 2, speedDeciKmh = 50, resistance = 5)),
        PlanBlock(
            5,
            listOf(
                PlanStep("Work", 4 * MINUTE_MS, targetZone = 4, speedDeciKmh = 60, resistance = 9),
                PlanStep("Recovery", 2 * MINUTE_MS, targetZone = 2, speedDeciKmh = 50, resistance = 5),
            ),
        ),
        single(PlanStep("Cool-down", 5 * MINUTE_MS, targetZone = 1, speedDeciKmh = 45, resistance = 3)),
    ),
)

/**
 * A walk-run pattern: short runs alternating with walks, with a target speed for each.
 */
fun runAndWalk(): WorkoutPlan = WorkoutPlan(
    name = "Run and walk",
    exerciseType = ExerciseType.RUNNING,
    blocks = listOf(
        single(PlanStep("Warm-up walk", 5 * MINUTE_MS, targetZone = 2, speedDeciKmh = 55)),
        PlanBlock(
            6,
            listOf(
                PlanStep("Run", 3 * MINUTE_MS, targetZone = 3, speedDeciKmh = 100),      // 10.0 km/h
                PlanStep("Walk", 2 * MINUTE_MS, targetZone = 2, speedDeciKmh = 60),      // 6.0 km/h
            ),
        ),
        single(PlanStep("Cool-down", 5 * MINUTE_MS, targetZone = 1, speedDeciKmh = 50)),
    ),
)

/**
 * A simple steady session for a brisk walk, with a gentle ramp in and out.
 */
fun zone2Walk(): WorkoutPlan = WorkoutPlan(
    name = "Zone 2 walk",
    exerciseType = ExerciseType.WALKING,
    blocks = listOf(
        single(PlanStep("Easy start", 5 * MINUTE_MS, targetZone = 1, speedDeciKmh = 50)),
        single(PlanStep("Steady", 20 * MINUTE_MS, targetZone = 2, speedDeciKmh = 60)),
        single(PlanStep("Easy finish", 5 * MINUTE_MS, targetZone = 1, speedDeciKmh = 50)),
    ),
)

/**
 * The ten-minute tuning rig: six short steps cycling low and high so an alert or beep can be
 * heard and a speed or level change seen within a short test drive. Not offered in the normal
 * library.
 */
fun testPlan(): WorkoutPlan = WorkoutPlan(
    name = "Test plan",
    exerciseType = ExerciseType.RUNNING,
    blocks = listOf(
        single(PlanStep("Warm-up", 1 * MINUTE_MS, speedDeciKmh = 60)),
        single(PlanStep("Fast", 1 * MINUTE_MS, targetZone = 4, speedDeciKmh = 100)),    // 10.0 km/h
        single(PlanStep("Easy", 1 * MINUTE_MS, targetZone = 2, speedDeciKmh = 70)),     // 7.0 km/h
        single(PlanStep("Push", 3 * MINUTE_MS, targetZone = 5, speedDeciKmh = 120)),    // 12.0 km/h
        single(PlanStep("Settle", 3 * MINUTE_MS, targetZone = 1, speedDeciKmh = 50)),   // 5.0 km/h
        single(PlanStep("Cool-down", 1 * MINUTE_MS, speedDeciKmh = 50)),           // no level
    ),
)

/** Wraps one step in a block that runs once. */
private fun single(step: PlanStep): PlanBlock = PlanBlock(PLAIN_STEP_REPEAT_COUNT, listOf(step))
