/*
 * Renders the workout plan editor in Compose and forwards every edit to PlanEditorViewModel, which
 * owns the draft and exposes it as one ui state. The public entry builds the view model from the
 * application container for a plan id. The internal entry collects state and draws the header, the
 * form, and the discard and delete dialogs. The form rebuilds a WorkoutPlan from the state to ask
 * the plan helpers layout questions, draws each block either as a lone step or as a repeat frame,
 * and wires drag reordering through one ReorderController per list. Text typed into steppers is
 * parsed by plan helpers and dropped when they return null.
 */
package app.zonal.feature.plans

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.zonal.R
import app.zonal.ZonalApplication
import app.zonal.data.db.ExerciseType
import app.zonal.data.settings.PaceUnit
import app.zonal.plan.PlanBlock
import app.zonal.plan.PlanProblem
import app.zonal.plan.PlanStep
import app.zonal.plan.StepAddress
import app.zonal.plan.StepMeta
import app.zonal.plan.WorkoutPlan
import app.zonal.plan.canRemoveAStep
import app.zonal.plan.durationMsFromClockText
import app.zonal.plan.formatKmh
import app.zonal.plan.formatMinPerKm
import app.zonal.plan.isPlainStep
import app.zonal.plan.kmhNumber
import app.zonal.plan.minPerKmClock
import app.zonal.plan.repeatCountFromText
import app.zonal.plan.resistanceFromText
import app.zonal.plan.rpmFromText
import app.zonal.plan.speedDeciFromKmhText
import app.zonal.plan.speedDeciFromMinPerKmText
import app.zonal.plan.stepMeta
import app.zonal.ui.components.SegmentedControl
import app.zonal.ui.components.StepDrag
import app.zonal.ui.components.StepRow
import app.zonal.ui.components.Stepper
import app.zonal.ui.components.StepperEntry
import app.zonal.ui.components.ZonalButton
import app.zonal.ui.components.ZonalButtonSize
import app.zonal.ui.components.ZonalButtonVariant
import app.zonal.ui.components.ZonalTextField
import app.zonal.ui.components.ZonePicker
import app.zonal.ui.components.tapOrReorder
import app.zonal.ui.components.zoneTitleRes
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme
import app.zonal.workout.formatZoneTime

/** The plan editor: a new plan when [planId] is empty, otherwise the stored plan with that id. */
@Composable
fun PlanEditorScreen(
    planId: String,
    onBack: () -> Unit,
    onStartPlan: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // viewModel() uses this factory only when the current store owner has no instance yet; later
    // recompositions get the same view model.
    val viewModel: PlanEditorViewModel =
        viewModel(factory = (context.applicationContext as ZonalApplication).container.planEditorViewModelFactory(planId))
    PlanEditorScreen(viewModel, onBack, onStartPlan, modifier)
}

/**
 * Draws from the view model's state and sends every action back to it; the navigation callbacks
 * are passed in, so the view model decides when to leave.
 */
@Composable
internal fun PlanEditorScreen(
    viewModel: PlanEditorViewModel,
    onBack: () -> Unit,
    onStartPlan: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collects only while the lifecycle is at least STARTED.
    val state by viewModel.ui.collectAsStateWithLifecycle()
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing
    // Both the header's back and the system back ask first when there are unsaved changes.
    BackHandler { viewModel.requestClose(onBack) }

    // The union pads each side by the larger of the keyboard and the navigation bar, so the bottom
    // buttons stay above an open keyboard.
    Column(modifier.fillMaxSize().background(colors.canvas).windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars))) {
        Row(Modifier.fillMaxWidth().padding(horizontal = spacing.gutter).padding(vertical = spacing.space3), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(spacing.space12).clickable(role = Role.Button) { viewModel.requestClose(onBack) }, contentAlignment = Alignment.Center) {
                Icon(painterResource(R.drawable.ic_arrow_back), stringResource(R.string.action_back), Modifier.size(spacing.space6), colors.ink)
            }
        }
        // Nothing is shown while the plan loads.
        if (state.missing) {
            Text(stringResource(R.string.plan_missing), Modifier.padding(horizontal = spacing.gutter), color = colors.inkMuted, style = type.body)
        } else if (state.ready) {
            // Weight gives the form the height left under the header, so the form scrolls while
            // the header stays fixed.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = spacing.gutter).padding(bottom = spacing.space8),
                verticalArrangement = Arrangement.spacedBy(spacing.space6),
            ) {
                // onBack and onStartPlan are passed through, so save and start can hand navigation
                // to the view model.
                PlanEditorForm(state, viewModel, onBack, onStartPlan)
            }
        }
    }

    // The dialogs sit outside the column and show while their state flags are set; confirming
    // passes onBack to the view model along with the decision.
    if (state.discardDialog) {
        ConfirmDialog(
            title = stringResource(R.string.plan_discard_title),
            confirm = stringResource(R.string.action_discard),
            dismiss = stringResource(R.string.action_keep_editing),
            onConfirm = { viewModel.confirmDiscard(onBack) },
            onDismiss = viewModel::dismissDiscard,
        )
    }
    if (state.deleteDialog) {
        ConfirmDialog(
            title = stringResource(R.string.plan_delete_title),
            confirm = stringResource(R.string.action_delete),
            dismiss = stringResource(R.string.action_cancel),
            onConfirm = { viewModel.confirmDelete(onBack) },
            onDismiss = viewModel::dismissDelete,
        )
    }
}

/**
 * Draws the name, the exercise type, the block list, the add buttons, the state's problem if any,
 * and the save, start and delete actions. Every action is disabled while saving.
 */
@Composable
private fun PlanEditorForm(
    state: PlanEditorUiState,
    viewModel: PlanEditorViewModel,
    onBack: () -> Unit,
    onStartPlan: (Long) -> Unit,
) {
    val colors = ZonalTheme.colors
    val spacing = ZonalTheme.spacing
    ZonalTextField(label = stringResource(R.string.label_plan_name), value = state.name, onValueChange = viewModel::setName)
    // The segments follow ExerciseType's order, so a segment's index is the type's ordinal.
    SegmentedControl(
        options = ExerciseType.entries.map { stringResource(exerciseLabel(it)) },
        selectedIndex = state.exerciseType.ordinal,
        onSelect = { viewModel.setExercise(ExerciseType.entries[it]) },
    )

    // A throwaway WorkoutPlan is built from the state on each composition, only to ask
    // isPlainStep; nothing is stored.
    val plan = draftOf(state)
    val gap = spacing.space3
    val gapPx = with(LocalDensity.current) { gap.toPx() }
    // One controller serves the whole block list, remembered so a drag in progress survives
    // recomposition.
    val blockReorder = remember { ReorderController() }
    // Told the current block count on each composition.
    TrackReorder(blockReorder, state.blocks.size)
    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
        state.blocks.forEachIndexed { blockIndex, block ->
            val drag = reorderDrag(blockReorder, blockIndex, viewModel::moveBlock)
            // The same gap the column spaces rows with is passed in pixels, converted above with
            // the current density.
            val itemModifier = Modifier.reorderOffset(blockReorder, blockIndex, gapPx)
            // A block the plan counts as a plain step is drawn as its one step row, not inset. Its
            // drag moves the whole block, since the handle comes from the block list's controller.
            if (plan.isPlainStep(StepAddress(blockIndex, 0))) {
                StepItem(state, viewModel, StepAddress(blockIndex, 0), block.steps.first(), inset = false, drag = drag, modifier = itemModifier)
            } else {
                // Every other block is drawn as a repeat frame with its own inner list.
                RepeatBlock(state, viewModel, blockIndex, block, drag, itemModifier)
            }
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(spacing.space2)) {
        // Both add buttons, like every action below, are disabled while state.saving is set.
        ZonalButton(stringResource(R.string.action_add_step), viewModel::addStep, variant = ZonalButtonVariant.Secondary, size = ZonalButtonSize.Small, enabled = !state.saving, leadingIcon = R.drawable.ic_add)
        ZonalButton(stringResource(R.string.action_add_repeat), viewModel::addRepeat, variant = ZonalButtonVariant.Secondary, size = ZonalButtonSize.Small, enabled = !state.saving, leadingIcon = R.drawable.ic_add)
    }
    // The state carries at most one problem, shown in the danger colour between the add buttons
    // and the actions.
    state.problem?.let { Text(problemText(it), color = colors.danger, style = ZonalTheme.type.bodyS) }
    Column(verticalArrangement = Arrangement.spacedBy(spacing.space3)) {
        // Save receives onBack and start receives onStartPlan, which takes a Long.
        ZonalButton(stringResource(R.string.action_save), { viewModel.save(onBack) }, block = true, enabled = !state.saving)
        ZonalButton(stringResource(R.string.action_start_now), { viewModel.startNow(onStartPlan) }, variant = ZonalButtonVariant.Secondary, block = true, enabled = !state.saving)
        // Only a stored plan can be deleted.
        if (!state.isNew) {
            ZonalButton(stringResource(R.string.action_delete), viewModel::requestDelete, variant = ZonalButtonVariant.Quiet, block = true, enabled = !state.saving)
        }
    }
}

/** A repeat block: its pass count, its steps inset and reordered among themselves, and a step to add. */
@Composable
private fun RepeatBlock(
    state: PlanEditorUiState,
    viewModel: PlanEditorViewModel,
    blockIndex: Int,
    block: PlanBlock,
    drag: StepDrag,
    modifier: Modifier,
) {
    val colors = ZonalTheme.colors
    val spacing = ZonalTheme.spacing
    val gap = spacing.space2
    val gapPx = with(LocalDensity.current) { gap.toPx() }
    // One string serves as the title and as the stepper's spoken labels.
    val repeats = stringResource(R.string.label_repeats)
    Column(
        modifier.fillMaxWidth().background(colors.surfaceSunken, ZonalShapes.large).padding(spacing.space3),
        verticalArrangement = Arrangement.spacedBy(spacing.space3),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title is the block's handle: a long press drags the whole block.
            Text(
                repeats,
                Modifier.weight(1f).tapOrReorder(onTap = {}, onDragStart = drag.onStart, onDrag = drag.onDrag, onDragEnd = drag.onEnd, onDragCancel = drag.onCancel),
                color = colors.ink,
                style = ZonalTheme.type.body,
            )
            // Typed text goes through repeatCountFromText; a null result drops the entry and keeps
            // the current count. The buttons move the count by one through bumpRepeat.
            Stepper(
                display = block.repeatCount.toString(),
                entry = StepperEntry.WholeNumber,
                onCommit = { text -> repeatCountFromText(text)?.let { viewModel.setRepeatCount(blockIndex, it) } },
                onDecrease = { viewModel.bumpRepeat(blockIndex, -1) },
                onIncrease = { viewModel.bumpRepeat(blockIndex, 1) },
                decreaseLabel = stringResource(R.string.action_decrease, repeats),
                increaseLabel = stringResource(R.string.action_increase, repeats),
                editLabel = repeats,
            )
        }
        // Each repeat block gets its own second controller, so steps are reordered only inside
        // their block; moves are reported with blockIndex added.
        val stepReorder = remember { ReorderController() }
        TrackReorder(stepReorder, block.steps.size)
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            block.steps.forEachIndexed { stepIndex, step ->
                StepItem(
                    state, viewModel, StepAddress(blockIndex, stepIndex), step, inset = true,
                    drag = reorderDrag(stepReorder, stepIndex) { from, to -> viewModel.moveStep(blockIndex, from, to) },
                    modifier = Modifier.reorderOffset(stepReorder, stepIndex, gapPx),
                )
            }
        }
        // Adds a step inside this block, unlike the form's own add-step button.
        ZonalButton(stringResource(R.string.action_add_step), { viewModel.addStepInBlock(blockIndex) }, variant = ZonalButtonVariant.Quiet, size = ZonalButtonSize.Small, enabled = !state.saving, leadingIcon = R.drawable.ic_add)
    }
}

/** Drag wiring for row [index] of [controller]; a drop that changes the order reports it to [onMove]. */
private fun reorderDrag(controller: ReorderController, index: Int, onMove: (from: Int, to: Int) -> Unit) = StepDrag(
    onStart = { controller.start(index) },
    onDrag = controller::drag,
    onEnd = { controller.finish()?.let { (from, to) -> onMove(from, to) } },
    onCancel = controller::cancel,
)

/**
 * One step row. state.expanded holds a single address, so at most one row is expanded at a time.
 */
@Composable
private fun StepItem(
    state: PlanEditorUiState,
    viewModel: PlanEditorViewModel,
    address: StepAddress,
    step: PlanStep,
    inset: Boolean,
    drag: StepDrag,
    modifier: Modifier,
) {
    val expanded = state.expanded == address
    // The duration is passed as whole seconds: 90_500 ms gives 90, because integer division drops
    // the rest. The name field is built only while the row is expanded, but the editor lambda is
    // always passed.
    StepRow(
        zone = step.targetZone,
        name = step.label,
        meta = metaText(stepMeta(step, state.exerciseType), state.paceUnit),
        duration = formatZoneTime(step.durationMs / 1000),
        expanded = expanded,
        onToggle = { viewModel.toggle(address) },
        modifier = modifier,
        inset = inset,
        drag = drag,
        nameField = if (expanded) {
            { ZonalTextField(label = stringResource(R.string.label_step_name), value = step.label, onValueChange = { viewModel.setLabel(address, it) }) }
        } else null,
        editor = { StepEditor(state, viewModel, address, step) },
    )
}

/** An expanded step's fields: duration, target zone, the exercise's setpoints, and removal. */
@Composable
private fun StepEditor(state: PlanEditorUiState, viewModel: PlanEditorViewModel, address: StepAddress, step: PlanStep) {
    val spacing = ZonalTheme.spacing
    Column(verticalArrangement = Arrangement.spacedBy(spacing.space4)) {
        // durationMsFromClockText turns clock text into milliseconds; text it can't read leaves
        // the duration as it is. Each − or + is one notch through bumpDuration.
        Field(stringResource(R.string.label_duration)) { label ->
            StepStepper(label, formatZoneTime(step.durationMs / 1000), StepperEntry.Clock,
                onCommit = { text -> durationMsFromClockText(text)?.let { viewModel.setDuration(address, it) } },
                onBump = { viewModel.bumpDuration(address, it) })
        }
        Field(stringResource(R.string.label_target_zone)) {
            val zone = step.targetZone
            val zones = state.zones
            // The chosen zone's bpm range once zones are set, otherwise its name.
            val note = when {
                // No zone chosen means no note.
                zone == null -> ""
                // rangeFor gives the zone's bpm range, and the note shows its first and last
                // values: a range of 120..139 is shown with 120 and 139.
                zones != null -> zones.rangeFor(zone).let { stringResource(R.string.zone_range, it.first, it.last) }
                else -> stringResource(zoneTitleRes(zone))
            }
            ZonePicker(selected = zone, note = note, onSelect = { viewModel.setZone(address, it) })
        }
        val notSet = stringResource(R.string.value_not_set)
        when (state.exerciseType) {
            ExerciseType.WALKING, ExerciseType.RUNNING -> {
                // Speed is held one way, as speedDeciKmh, whatever the unit. With min/km it is
                // shown and typed as a clock value; otherwise it is a decimal km/h number. Each
                // direction has its own parser.
                val pace = state.paceUnit == PaceUnit.MIN_PER_KM
                Field(stringResource(if (pace) R.string.label_pace else R.string.label_speed)) { label ->
                    StepStepper(
                        label,
                        step.speedDeciKmh?.let { if (pace) minPerKmClock(it) else kmhNumber(it) } ?: notSet,
                        if (pace) StepperEntry.Clock else StepperEntry.Decimal,
                        suffix = stringResource(if (pace) R.string.pace_unit_min_per_km else R.string.pace_unit_kmh),
                        onCommit = { text ->
                            (if (pace) speedDeciFromMinPerKmText(text) else speedDeciFromKmhText(text))?.let { viewModel.setSpeed(address, it) }
                        },
                        onBump = { viewModel.bumpSpeed(address, it) },
                    )
                }
            }
            ExerciseType.ELLIPTICAL -> {
                // The elliptical shows resistance and cadence instead of speed; either may be
                // unset and then reads as not set.
                Field(stringResource(R.string.label_resistance)) { label ->
                    StepStepper(label, step.resistance?.toString() ?: notSet, StepperEntry.WholeNumber,
                        onCommit = { text -> resistanceFromText(text)?.let { viewModel.setResistance(address, it) } },
                        onBump = { viewModel.bumpResistance(address, it) })
                }
                Field(stringResource(R.string.label_cadence)) { label ->
                    StepStepper(label, step.rpm?.toString() ?: notSet, StepperEntry.WholeNumber, suffix = stringResource(R.string.unit_rpm),
                        onCommit = { text -> rpmFromText(text)?.let { viewModel.setRpm(address, it) } },
                        onBump = { viewModel.bumpRpm(address, it) })
                }
            }
        }
        // This asks about the whole draft, not this step, so the button appears on every expanded
        // step or on none.
        if (draftOf(state).canRemoveAStep()) {
            ZonalButton(stringResource(R.string.action_remove_step), { viewModel.removeStep(address) }, variant = ZonalButtonVariant.Quiet, size = ZonalButtonSize.Small, enabled = !state.saving, leadingIcon = R.drawable.ic_remove)
        }
    }
}

/**
 * Puts a faint caption over its content and passes the same label down, so the stepper inside can
 * reuse it for its spoken labels.
 */
@Composable
private fun Field(label: String, content: @Composable (label: String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(ZonalTheme.spacing.space2)) {
        Text(label, color = ZonalTheme.colors.inkFaint, style = ZonalTheme.type.label)
        content(label)
    }
}

/** A stepper whose − and + move the value by one notch through [onBump]. */
@Composable
private fun StepStepper(
    label: String,
    display: String,
    entry: StepperEntry,
    onCommit: (String) -> Unit,
    onBump: (Int) -> Unit,
    suffix: String? = null,
) {
    // The − and + labels are the action strings formatted with the field's label.
    Stepper(
        display = display,
        entry = entry,
        onCommit = onCommit,
        onDecrease = { onBump(-1) },
        onIncrease = { onBump(1) },
        decreaseLabel = stringResource(R.string.action_decrease, label),
        increaseLabel = stringResource(R.string.action_increase, label),
        editLabel = label,
        suffix = suffix,
    )
}

/**
 * Confirm is drawn in the danger colour. Tapping outside or pressing back calls onDismiss, the
 * same as the dismiss button.
 */
@Composable
private fun ConfirmDialog(title: String, confirm: String, dismiss: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val colors = ZonalTheme.colors
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm, color = colors.danger) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(dismiss, color = colors.ink) } },
        title = { Text(title, style = ZonalTheme.type.title) },
        containerColor = colors.surface,
        titleContentColor = colors.ink,
    )
}

/** The collapsed row's metrics: speed in the chosen pace unit, or the elliptical's setpoints. */
@Composable
private fun metaText(meta: StepMeta, paceUnit: PaceUnit): String = when (meta) {
    is StepMeta.Pace -> if (paceUnit == PaceUnit.MIN_PER_KM) formatMinPerKm(meta.speedDeciKmh) else formatKmh(meta.speedDeciKmh)
    is StepMeta.ResistanceAndCadence -> stringResource(R.string.step_meta_resistance_cadence, meta.resistance, meta.rpm)
    is StepMeta.Resistance -> stringResource(R.string.step_meta_resistance, meta.resistance)
    is StepMeta.Cadence -> stringResource(R.string.step_meta_cadence, meta.rpm)
    // A step with no metrics gives the collapsed row an empty meta text.
    StepMeta.None -> ""
}

/** The draft the state shows, for the plan helpers that answer questions about it. */
private fun draftOf(state: PlanEditorUiState) = WorkoutPlan(name = state.name, exerciseType = state.exerciseType, blocks = state.blocks)

/**
 * As an expression, the when must cover every ExerciseType, so a new type won't compile until it
 * has a label here.
 */
private fun exerciseLabel(type: ExerciseType): Int = when (type) {
    ExerciseType.WALKING -> R.string.exercise_walking
    ExerciseType.RUNNING -> R.string.exercise_running
    ExerciseType.ELLIPTICAL -> R.string.exercise_elliptical
}

/**
 * Several problems share one message, and the two duration problems are merged; only TooManySteps
 * puts a value, its count, into the text.
 */
@Composable
private fun problemText(problem: PlanProblem): String = when (problem) {
    PlanProblem.NameBlank -> stringResource(R.string.plan_problem_name_blank)
    is PlanProblem.NameTooLong -> stringResource(R.string.plan_problem_name_too_long)
    PlanProblem.NoSteps -> stringResource(R.string.plan_problem_no_steps)
    is PlanProblem.TooManySteps -> stringResource(R.string.plan_problem_too_many_steps, problem.count)
    is PlanProblem.LabelBlank -> stringResource(R.string.plan_problem_label_blank)
    is PlanProblem.LabelTooLong -> stringResource(R.string.plan_problem_label_too_long)
    is PlanProblem.DurationNotMultipleOfStep, is PlanProblem.DurationOutOfRange -> stringResource(R.string.plan_problem_duration)
    is PlanProblem.SpeedOutOfRange -> stringResource(R.string.plan_problem_speed)
    is PlanProblem.RpmOutOfRange -> stringResource(R.string.plan_problem_rpm)
    is PlanProblem.ResistanceOutOfRange -> stringResource(R.string.plan_problem_resistance)
    is PlanProblem.RepeatCountOutOfRange -> stringResource(R.string.plan_problem_repeat_count)
}
