/*
 * Drives the plan editor against its own in-memory Room database and checks its results through
 * `PlanRepository`: creating, editing, reordering, validating, deleting, starting, and opening a
 * missing plan. `open()` must come before anything that touches `viewModel`. It builds the view
 * model directly from an id string, where an empty string means a new plan, and the screen's back
 * and start callbacks only set `closed` and `started`. Every wait polls with `waitForIdle`,
 * because loading and saving run off the main thread.
 */
package app.zonal.feature.plans

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.zonal.R
import app.zonal.core.AndroidClock
import app.zonal.data.PlanRepository
import app.zonal.data.db.ExerciseType
import app.zonal.data.db.ZonalDatabase
import app.zonal.data.settings.SettingsRepository
import app.zonal.plan.PlanBlock
import app.zonal.plan.PlanStep
import app.zonal.plan.WorkoutPlan
import app.zonal.ui.theme.ZonalTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h1400dp")
class PlanEditorScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit makes a new instance for each test, so every test starts from an empty database, which
     * `tearDown` closes.
     */
    private val database = Room.inMemoryDatabaseBuilder(context, ZonalDatabase::class.java).build()
    private val plans = PlanRepository(database)
    private lateinit var viewModel: PlanEditorViewModel
    private var closed = false
    private var started: Long? = null

    @After
    fun tearDown() = database.close()

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /**
     * Seeds a walking plan named "Seeded" and returns its id.
     */
    private fun seed(vararg blocks: PlanBlock) =
        runBlocking { plans.save(WorkoutPlan(name = "Seeded", exerciseType = ExerciseType.WALKING, blocks = blocks.toList())) }

    private fun open(id: String) {
        viewModel = PlanEditorViewModel(id, plans, SettingsRepository(context), AndroidClock())
        compose.setContent { ZonalTheme { PlanEditorScreen(viewModel, onBack = { closed = true }, onStartPlan = { started = it }) } }
    }

    /** Waits for [condition], letting the main thread run what the view model posts to it. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(5_000) { compose.waitForIdle(); condition() }

    /**
     * Editable fields are left out, so only text the screen displays counts, not a value sitting
     * in an input.
     */
    private fun awaitShown(text: String) =
        waitFor { compose.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * The block order is read from the view model's state rather than from the screen, which is
     * what the drag test compares.
     */
    private fun labels() = viewModel.ui.value.blocks.map { block -> block.steps.map { it.label } }

    @Test
    fun createsAPlanWithAStepAndARepeatAndSavesIt() {
        open("")
        awaitShown(text(R.string.label_plan_name))
        // The first editable field on a new plan is its name.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Tempo run")
        click(text(R.string.action_add_step))
        click(text(R.string.action_add_repeat))
        // Unsaved changes: the system back asks first, and keeping on editing stays.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText(text(R.string.plan_discard_title)).assertExists()
        compose.onNodeWithText(text(R.string.action_keep_editing)).performClick()
        assertFalse(closed)

        click(text(R.string.action_save))
        waitFor { closed }
        val saved = runBlocking { plans.plans().first() }.single()
        assertEquals("Tempo run", saved.name)
        // There are three blocks. A new plan already holds "Step 1", the add-step button adds a
        // second single block, and the repeat brings a Work and Recovery pair with count 2.
        assertEquals(listOf(1, 1, 2), saved.blocks.map { it.repeatCount })
        assertEquals(listOf("Step 1", "Step 2", "Work", "Recovery"), saved.blocks.flatMap { b -> b.steps.map { it.label } })
    }

    @Test
    fun editsASeededStepsDurationAndZoneAndSaves() {
        val id = seed(PlanBlock(1, listOf(PlanStep("Warm-up", 300_000, targetZone = 2))), PlanBlock(1, listOf(PlanStep("Walk", 600_000, speedDeciKmh = 65))))
        open(id.toString())
        // The speed of 65 is shown as "6.5 km/h", so seeing it proves the seeded plan has loaded.
        awaitShown("6.5 km/h")
        click("Warm-up")
        val duration = text(R.string.label_duration)
        compose.onNodeWithContentDescription(duration).performClick()
        // The typed digits, committed with the IME action, and then the two single steps below
        // (the tap and the cancelled press) must end on 10:30, that is 630,000 ms.
        compose.onNodeWithContentDescription(duration).performTextInput("1000")
        compose.onNodeWithContentDescription(duration).performImeAction()
        compose.onNodeWithContentDescription(text(R.string.action_increase, duration)).performClick()
        // A press that is cancelled before the hold delay steps once, as a tap, and no more.
        compose.onNodeWithContentDescription(text(R.string.action_increase, duration)).performTouchInput { down(center); cancel() }
        // A full second passes with no further steps, which shows the cancelled press did not
        // start a repeat.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithContentDescription(text(R.string.zone_picker_zone, 3, text(R.string.zone_name_3))).performClick()
        awaitShown("10:30")

        click(text(R.string.action_save))
        waitFor { closed }
        val step = runBlocking { plans.plan(id) }!!.blocks.first().steps.single()
        assertEquals(630_000L, step.durationMs)
        assertEquals(3, step.targetZone)
    }

    @Test
    fun dragsABlockAndAStepWithinItsRepeat() {
        val id = seed(
            PlanBlock(1, listOf(PlanStep("A", 60_000))),
            PlanBlock(1, listOf(PlanStep("B", 60_000))),
            PlanBlock(2, listOf(PlanStep("Work", 60_000), PlanStep("Easy", 60_000))),
        )
        open(id.toString())
        awaitShown("A")
        // The drag of 90 dp takes "A" below "B"; "Easy" then moves up 80 dp within its repeat,
        // while the blocks keep their order.
        drag("A", 90f)
        waitFor { labels() == listOf(listOf("B"), listOf("A"), listOf("Work", "Easy")) }
        drag("Easy", -80f)
        waitFor { labels() == listOf(listOf("B"), listOf("A"), listOf("Easy", "Work")) }
    }

    /** Long-presses the row showing [label], then drags it [dy] dp down and lets go. */
    private fun drag(label: String, dy: Float) {
        // The finger stays down across the two `performTouchInput` calls, and the clock moves a
        // second between them so the long press can start the drag.
        compose.onNodeWithText(label).performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText(label).performTouchInput {
            // The dp distance is turned into pixels with the test's density.
            moveBy(Offset(0f, dy.dp.toPx()))
            up()
        }
    }

    @Test
    fun aPlanWithAProblemIsNotSavedAndSaysWhy() {
        open("")
        awaitShown(text(R.string.label_plan_name))
        click(text(R.string.action_save))
        // A blank name blocks the save; the problem is shown, the editor stays open and nothing is
        // stored.
        awaitShown(text(R.string.plan_problem_name_blank))
        assertFalse(closed)
        assertTrue(runBlocking { plans.plans().first() }.isEmpty())
    }

    @Test
    fun deleteAsksThenRemovesThePlan() {
        val id = seed(PlanBlock(1, listOf(PlanStep("Walk", 600_000))))
        open(id.toString())
        awaitShown("Walk")
        click(text(R.string.action_delete))
        compose.onNodeWithText(text(R.string.plan_delete_title)).assertExists()
        // The plan is still stored while the confirmation dialog is open.
        assertTrue(runBlocking { plans.plan(id) } != null)
        // The toolbar and the dialog both show "Delete", so the node is narrowed to the one inside
        // the dialog.
        compose.onNode(hasText(text(R.string.action_delete)) and hasAnyAncestor(isDialog())).performClick()
        waitFor { closed }
        assertNull(runBlocking { plans.plan(id) })
    }

    @Test
    fun startNowSavesAndHandsTheIdOn() {
        open("")
        awaitShown(text(R.string.label_plan_name))
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Quick")
        // Start-now saves first and passes on the stored plan's id, which must load back with the
        // typed name.
        click(text(R.string.action_start_now))
        waitFor { started != null }
        assertEquals("Quick", runBlocking { plans.plan(started!!) }!!.name)
    }

    @Test
    fun anUnknownPlanSaysSoAndBackLeavesAtOnce() {
        // No plan has id 999 in the fresh database. Back closes the editor at once, with no
        // discard prompt and no wait.
        open("999")
        awaitShown(text(R.string.plan_missing))
        compose.onNodeWithContentDescription(text(R.string.action_back)).performClick()
        assertTrue(closed)
    }
}
