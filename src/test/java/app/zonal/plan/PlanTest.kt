/*
 * Tests the workout plan model. It covers expanding an example plan into a timeline, stepping the
 * IntervalEngine through it, zero-length steps and non-positive repeat counts, validation that
 * lists every broken limit in plan order, the draft-editing helpers, drag-reorder arithmetic and
 * the parsing of typed stepper values. Edits that change nothing return the very same instance,
 * which assertSame checks.
 */
package app.zonal.plan

import app.zonal.data.db.ExerciseType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class PlanTest {
    @Test
    fun runsAnExamplePlanThroughTheEngine() {
        // Repeat blocks are unrolled into 14 steps and 40 minutes, and step 12 is the sixth of six
        // repeats.
        val timeline = runAndWalk().expand()
        assertEquals(14, timeline.steps.size)
        assertEquals(40 * 60_000L, timeline.totalDurationMs)
        assertEquals(6 to 6, timeline.steps[12].let { it.repeatIndex to it.repeatCount })
        val engine = IntervalEngine(timeline)
        val first = engine.update(0)
        assertEquals(listOf(StepStart(0, 0)), first.stepStarts)
        assertEquals(0, first.state.currentIndex)
        // At 299 s the engine is still inside step 0, so this update starts nothing.
        engine.update(299_000)
        // One update crossing two boundaries reports both starts, in order.
        val jump = engine.update(481_000)
        assertEquals(listOf(StepStart(1, 300_000), StepStart(2, 480_000)), jump.stepStarts)
        // 481 000 is 1 000 ms past step 2's start at 480 000, and 1 000 + 119 000 gives step 2's
        // 120 s. steps[3] is the step that follows.
        assertEquals(EngineState(2, 1_000, 119_000, timeline.steps[3], false), jump.state)
        // Time that stands still or runs back reports nothing and keeps the state.
        assertEquals(EngineUpdate(jump.state, emptyList()), engine.update(400_000))
        // Reaching the total duration starts every remaining step, 3 to 13, in one update and
        // leaves no current step.
        val end = engine.update(timeline.totalDurationMs)
        assertEquals((3..13).toList(), end.stepStarts.map { it.index })
        assertTrue(end.state.complete)
        assertNull(end.state.currentIndex)
    }

    @Test
    fun zeroLengthStepStartsButNeverBecomesCurrent() {
        val plan = WorkoutPlan(name = "p", exerciseType = ExerciseType.WALKING, blocks = listOf(
            PlanBlock(1, listOf(PlanStep("a", 0), PlanStep("b", 30_000))),
            PlanBlock(-1, listOf(PlanStep("c", 30_000))),
        ))
        // Step a has no length, so update(0) starts it together with b, and b becomes current.
        val update = IntervalEngine(plan.expand()).update(0)
        assertEquals(listOf(0, 1), update.stepStarts.map { it.index })
        assertEquals(1, update.state.currentIndex)
        // At 30 s the plan is already complete, so the block with repeat count -1 adds no time.
        assertTrue(IntervalEngine(plan.expand()).update(30_000).state.complete)
    }

    @Test
    fun validateReportsEachBrokenLimit() {
        val plan = WorkoutPlan(name = " ", exerciseType = ExerciseType.RUNNING, blocks = listOf(
            PlanBlock(1, listOf(PlanStep("", 10_000, speedDeciKmh = 252))),
            PlanBlock(21, listOf(PlanStep("x".repeat(31), 20_000, rpm = 22, resistance = 31))),
        ))
        // Problems come in plan order: the name first, then each block's repeat count, then each
        // step's label, duration, speed, resistance and rpm. 10 000 ms is both too short and off
        // the 15 s grid.
        assertEquals(listOf(
            PlanProblem.NameBlank,
            PlanProblem.LabelBlank(0, 0),
            PlanProblem.DurationOutOfRange(0, 0, 10_000),
            PlanProblem.DurationNotMultipleOfStep(0, 0, 10_000),
            PlanProblem.SpeedOutOfRange(0, 0, 252),
            PlanProblem.RepeatCountOutOfRange(1, 21),
            PlanProblem.LabelTooLong(1, 0, 31),
            PlanProblem.DurationNotMultipleOfStep(1, 0, 20_000),
            PlanProblem.ResistanceOutOfRange(1, 0, 31),
            PlanProblem.RpmOutOfRange(1, 0, 22),
        ), validate(plan))
        // 20 repeats of 6 steps expand to 120 steps, over the limit, and a 41-character name is
        // one character too long.
        val tooMany = plan.copy(name = "x".repeat(41), blocks = listOf(PlanBlock(20, List(6) { PlanStep("s", 60_000) })))
        assertEquals(listOf(PlanProblem.NameTooLong(41), PlanProblem.TooManySteps(120)), validate(tooMany))
        assertEquals(listOf(PlanProblem.NoSteps), validate(plan.copy(name = "x".repeat(40), blocks = emptyList())))
        (examplePlans() + testPlan()).forEach { assertEquals(it.name, emptyList<PlanProblem>(), validate(it)) }
    }

    @Test
    fun draftEditsKeepTheirRules() {
        // The draft holds three blocks: Step 1, Step 2, and Work with Recovery in a repeat block.
        val draft = newWorkoutPlan().plusPlainStep().plusRepeatBlock()
        assertEquals(listOf("Step 1", "Step 2", "Work", "Recovery"), draft.blocks.flatMap { b -> b.steps.map { it.label } })
        // Adding a step to block 0 returns the draft unchanged. In block 2 the new step is
        // numbered after the four existing steps, as Step 5.
        assertSame(draft, draft.plusStepInBlock(0))
        assertEquals("Step 5", draft.plusStepInBlock(2).blocks[2].steps[2].label)
        // The repeat count tops out at 20.
        assertEquals(20, draft.withRepeatSteps(2, 25).blocks[2].repeatCount)
        assertSame(draft, draft.withRepeatCount(0, 5))
        assertSame(draft, draft.withRepeatCount(2, 1))
        assertEquals(listOf("Step 2", "Work", "Recovery"), draft.withoutStep(StepAddress(0, 0)).blocks.flatMap { b -> b.steps.map { it.label } })
        val one = newWorkoutPlan()
        // A plan's last remaining step can't be removed.
        assertSame(one, one.withoutStep(StepAddress(0, 0)))
        // moveBlock(0, 2) takes the first block to the end.
        assertEquals(listOf("Step 2", "Work", "Step 1"), draft.moveBlock(0, 2).blocks.map { it.steps.first().label })
        assertEquals(listOf("Recovery", "Work"), draft.moveStep(2, 0, 1).blocks[2].steps.map { it.label })
        // A target past the block's two steps leaves the draft as it is.
        assertSame(draft, draft.moveStep(2, 0, 2))
        // preparedForSave trims the label, and the rpm set here doesn't survive it.
        val renamed = draft.withStep(StepAddress(2, 1)) { it.copy(label = "  Easy ", rpm = 60) }.preparedForSave()
        assertEquals(PlanStep("Easy", 60_000), renamed.blocks[2].steps[1])
        val step = PlanStep("s", 60_000)
        // Each duration step is 15 s: two steps up from 60 s give 90 s, and going far down stops
        // at 15 s.
        assertEquals(90_000, step.withDurationSteps(2).durationMs)
        assertEquals(15_000, step.withDurationSteps(-10).durationMs)
        assertEquals(10, step.withSpeedSteps(1).speedDeciKmh)
        assertNull(step.withSpeedSteps(-1).speedDeciKmh)
        assertEquals(35, step.withRpmSteps(1).withRpmSteps(3).rpm)
        // Four steps up from 29 stop at 30.
        assertEquals(30, step.copy(resistance = 29).withResistanceSteps(4).resistance)
    }

    @Test
    fun reorderTargetsAndIndices() {
        val tops = listOf(0f, 100f, 200f)
        val heights = listOf(100, 100, 100)
        // Rows are 100 tall at tops 0, 100 and 200, and dragging row 0 to 160 gives index 2.
        assertEquals(2, reorderTarget(0, 160f, tops, heights))
        assertEquals(0, reorderTarget(0, 50f, tops, heights)) // a tie goes to the lower index
        assertEquals(1, reorderTarget(0, 200f, tops, listOf(100, 100, 0))) // rows without height are skipped
        assertEquals(1, reorderTarget(1, 500f, tops, listOf(100, 100)))
        // Moving item 0 to index 2 shifts items 1 and 2 down one place and leaves item 3 where it
        // is.
        assertEquals(listOf(2, 0, 1, 3), listOf(0, 1, 2, 3).map { indexAfterMove(it, 0, 2) })
        assertEquals(listOf(1, 2, 0, 3), listOf(0, 1, 2, 3).map { indexAfterMove(it, 2, 0) })
    }

    @Test
    fun stepperInputParsing() {
        assertEquals(90L, clockSeconds("1:30"))
        // Digits fill from the right as h:mm:ss, so 12345 is 1:23:45, which is 3 600 + 1 380 + 45
        // = 5 025 s.
        assertEquals(5_025L, clockSeconds("12345"))
        assertNull(clockSeconds(""))
        assertEquals("01:30", formatClockDigits("130"))
        // Typed a key at a time, 6, 0, 0 passes through 00:60 and stays six minutes.
        assertEquals("06:00", "600".fold("") { shown, key -> formatClockDigits(shown + key) })
        // 52 s lands on 45 s of the 15 s grid, 5 s rises to the 15 s minimum, and three hours is
        // capped at two hours.
        assertEquals(45_000L, durationMsFromClockText("52"))
        assertEquals(15_000L, durationMsFromClockText("5"))
        assertEquals(7_200_000L, durationMsFromClockText("030000"))
        // 8.26 km/h is 82.6 tenths, which lands on 85. Further down, 6:00 min/km is 10 km/h, so it
        // gives 100.
        assertEquals(85, speedDeciFromKmhText("8.26"))
        assertEquals(80, speedDeciFromKmhText("8."))
        assertNull(speedDeciFromKmhText("1.2.3"))
        assertNull(speedDeciFromKmhText("-4"))
        assertEquals(100, speedDeciFromMinPerKmText("600"))
        // The repeat count caps at 20, resistance starts at 1, and rpm rounds to the nearest 5.
        assertEquals(20, repeatCountFromText("25"))
        assertEquals(1, resistanceFromText("0"))
        assertEquals(listOf(60, 65), listOf("62", "63").map { rpmFromText(it) })
        // 95 tenths is 9.5 km/h, and 60 / 9.5 ≈ 6.32 min, shown as 6:19.
        assertEquals(listOf("9.5", "6:19"), listOf(kmhNumber(95), minPerKmClock(95)))
    }
}
