/*
 * Holds an editable draft of a workout plan, either freshly created or loaded by id from the plan
 * repository, and publishes a complete UI snapshot after every change. The init block starts three
 * coroutines: one loads the plan, and two track the pace unit and the resolved heart-rate zones
 * from settings. Every edit runs a pure plan function through edit(), which the ready, missing and
 * saving flags gate. persist() validates the prepared plan and saves it. Dirty state is recomputed
 * on each publish by comparing the draft with the loaded baseline, so every change to a private
 * field must be followed by publish() to reach the screen.
 */
package app.zonal.feature.plans

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zonal.core.Clock
import app.zonal.core.currentYear
import app.zonal.data.PlanRepository
import app.zonal.data.db.ExerciseType
import app.zonal.data.settings.PaceUnit
import app.zonal.data.settings.SettingsRepository
import app.zonal.data.settings.resolveZones
import app.zonal.plan.PlanProblem
import app.zonal.plan.StepAddress
import app.zonal.plan.WorkoutPlan
import app.zonal.plan.clearedForExerciseType
import app.zonal.plan.hasStep
import app.zonal.plan.indexAfterMove
import app.zonal.plan.moveBlock
import app.zonal.plan.moveStep
import app.zonal.plan.newWorkoutPlan
import app.zonal.plan.plusPlainStep
import app.zonal.plan.plusRepeatBlock
import app.zonal.plan.plusStepInBlock
import app.zonal.plan.preparedForSave
import app.zonal.plan.validate
import app.zonal.plan.withDurationSteps
import app.zonal.plan.withRepeatCount
import app.zonal.plan.withRepeatSteps
import app.zonal.plan.withResistanceSteps
import app.zonal.plan.withRpmSteps
import app.zonal.plan.withSpeedSteps
import app.zonal.plan.withStep
import app.zonal.plan.withoutStep
import app.zonal.zones.ZoneSet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Backs the plan editor. The [WorkoutPlan] is held as immutable state and
 * every edit goes through the pure plan helpers (`withStep`,
 * `withRepeatSteps`, …).
 *
 * Unsaved-work protection lives here: [requestClose] prompts when the draft
 * is dirty, [save] persists and leaves, and [startNow] persists and hands the
 * stored id on. Delete always asks for confirmation first.
 */
class PlanEditorViewModel(
    requestedId: String,
    private val planRepository: PlanRepository,
    settingsRepository: SettingsRepository,
    private val clock: Clock,
) : ViewModel() {

    /**
     * A blank requested id means a new plan, and a new plan can never be deleted.
     */
    private val isNew = requestedId.isBlank()

    /** What was loaded (or seeded); the dirty check compares against it. */
    private var baseline = newWorkoutPlan()
    /**
     * The draft starts equal to the baseline, so the plan reports as not dirty until something is
     * edited.
     */
    private var draft = baseline
    /**
     * Stays false until the load coroutine finishes, and edits made before then are dropped.
     */
    private var ready = false
    /**
     * Set when the id is not a number or the repository finds no plan. It blocks edits, saves,
     * deletes and the dirty flag.
     */
    private var missing = false
    /**
     * Once set by a save or delete, nothing in this class clears it, so later edits, toggles and
     * close requests are all ignored.
     */
    private var saving = false
    private var expanded: StepAddress? = null
    /**
     * The first validation issue from the last save attempt. Any successful edit clears it.
     */
    private var problem: PlanProblem? = null
    private var discardDialog = false
    private var deleteDialog = false
    private var zones: ZoneSet? = null
    private var paceUnit: PaceUnit = PaceUnit.KMH

    /**
     * The first snapshot carries only isNew; the rest of the state fills in once loading and the
     * settings flows publish.
     */
    private val _ui = MutableStateFlow(PlanEditorUiState(isNew = isNew))

    val ui: StateFlow<PlanEditorUiState> = _ui.asStateFlow()

    init {
        viewModelScope.launch {
            if (isNew) {
                applyLoaded(newWorkoutPlan())
            } else {
                // A non-numeric id such as "abc" gives null here and goes down the missing branch
                // without querying the repository.
                val existing = requestedId.toLongOrNull()?.let { planRepository.plan(it) }
                if (existing == null) {
                    missing = true
                    ready = true
                    publish()
                } else {
                    applyLoaded(existing)
                }
            }
        }
        // Runs in its own coroutine so pace-unit changes keep publishing while the plan loads and
        // afterwards.
        viewModelScope.launch {
            settingsRepository.paceUnit.collect {
                paceUnit = it
                publish()
            }
        }
        viewModelScope.launch {
            settingsRepository.settings.collect { settings ->
                zones = resolveZones(settings, clock.currentYear())?.zones
                publish()
            }
        }
    }

    fun setName(name: String) = edit { it.copy(name = name) }

    /**
     * The plan is passed through clearedForExerciseType right after the type change.
     */
    fun setExercise(type: ExerciseType) = edit { current ->
        current.copy(exerciseType = type).clearedForExerciseType()
    }

    // ── Step rows ──────────────────────────────────────────────

    /** Expand exactly one step; tap the open step to collapse. */
    fun toggle(address: StepAddress) {
        // The hasStep check stops a stale address from being expanded after the plan's structure
        // has changed.
        if (!ready || missing || saving || !draft.hasStep(address)) return
        expanded = if (expanded == address) null else address
        publish()
    }

    fun setLabel(address: StepAddress, label: String) = edit { it.withStep(address) { s -> s.copy(label = label) } }

    fun setDuration(address: StepAddress, durationMs: Long) =
        edit { it.withStep(address) { s -> s.copy(durationMs = durationMs) } }

    /** Moves the duration by [steps] stepper increments. */
    fun bumpDuration(address: StepAddress, steps: Int) =
        edit { it.withStep(address) { s -> s.withDurationSteps(steps) } }

    fun setZone(address: StepAddress, zone: Int?) = edit { it.withStep(address) { s -> s.copy(targetZone = zone) } }

    fun setSpeed(address: StepAddress, speedDeciKmh: Int) =
        edit { it.withStep(address) { s -> s.copy(speedDeciKmh = speedDeciKmh) } }

    fun bumpSpeed(address: StepAddress, steps: Int) =
        edit { it.withStep(address) { s -> s.withSpeedSteps(steps) } }

    fun setResistance(address: StepAddress, resistance: Int) =
        edit { it.withStep(address) { s -> s.copy(resistance = resistance) } }

    fun bumpResistance(address: StepAddress, steps: Int) =
        edit { it.withStep(address) { s -> s.withResistanceSteps(steps) } }

    fun setRpm(address: StepAddress, rpm: Int) = edit { it.withStep(address) { s -> s.copy(rpm = rpm) } }

    fun bumpRpm(address: StepAddress, steps: Int) =
        edit { it.withStep(address) { s -> s.withRpmSteps(steps) } }

    // ── Structure ──────────────────────────────────────────────

    /** Appends a plain block and expands its step for editing. */
    fun addStep() = edit {
        val next = it.plusPlainStep()
        // The new block is the last one and holds one step. With two blocks before the add, next
        // has three, so StepAddress(2, 0) opens.
        expanded = StepAddress(next.blocks.size - 1, 0)
        next
    }

    /** Appends a repeat block and collapses the open step. */
    fun addRepeat() = edit {
        expanded = null
        it.plusRepeatBlock()
    }

    /** Appends a step to block [blockIndex]; a step that was added opens for editing. */
    fun addStepInBlock(blockIndex: Int) = edit {
        val next = it.plusStepInBlock(blockIndex)
        val steps = next.blocks.getOrNull(blockIndex)?.steps
        // If next equals the old plan, nothing was added (for example, a bad block index), so the
        // expanded step stays as it was.
        if (steps != null && next != it) expanded = StepAddress(blockIndex, steps.size - 1)
        next
    }

    fun setRepeatCount(blockIndex: Int, count: Int) =
        edit { it.withRepeatCount(blockIndex, count) }

    /** Moves the repeat count by [steps] stepper increments. */
    fun bumpRepeat(blockIndex: Int, steps: Int) = edit { it.withRepeatSteps(blockIndex, steps) }

    /** Removes a step; collapses the open step when something was removed. */
    fun removeStep(address: StepAddress) = edit {
        val next = it.withoutStep(address)
        // Plan equality detects whether a step was really removed, so a no-op removal keeps the
        // open step.
        if (next != it) expanded = null
        next
    }

    fun moveBlock(from: Int, to: Int) = edit {
        // The open step follows its block to the block's new position. The !! runs only when
        // expanded is non-null, because ?.copy skips evaluating its arguments on null.
        expanded = expanded?.copy(blockIndex = indexAfterMove(expanded!!.blockIndex, from, to))
        it.moveBlock(from, to)
    }

    fun moveStep(blockIndex: Int, from: Int, to: Int) = edit {
        // Only a step in the reordered block has its index remapped; an open step in another block
        // keeps its address.
        expanded = if (expanded?.blockIndex == blockIndex) {
            expanded!!.copy(stepIndex = indexAfterMove(expanded!!.stepIndex, from, to))
        } else {
            expanded
        }
        it.moveStep(blockIndex, from, to)
    }

    // ── Navigation guards ──────────────────────────────────────

    /** Prompt when dirty, leave otherwise. */
    fun requestClose(leave: () -> Unit) {
        if (saving) return
        // This uses the same test as the published dirty flag. Before loading, or for a missing
        // plan, the caller leaves at once.
        if (ready && !missing && draft != baseline) {
            discardDialog = true
            publish()
        } else {
            leave()
        }
    }

    /**
     * The draft is not reset here; the caller is expected to leave the screen.
     */
    fun confirmDiscard(leave: () -> Unit) {
        discardDialog = false
        publish()
        leave()
    }

    fun dismissDiscard() {
        discardDialog = false
        publish()
    }

    fun requestDelete() {
        if (isNew || missing || saving) return
        deleteDialog = true
        publish()
    }

    fun confirmDelete(leave: () -> Unit) {
        // The guards are checked again because this can be called without a prior requestDelete.
        if (isNew || missing || saving) return
        // The loaded baseline supplies the id to delete.
        val id = baseline.id
        // Setting saving before the launch makes repeated taps return early while the delete runs.
        saving = true
        deleteDialog = false
        publish()
        viewModelScope.launch {
            planRepository.delete(id)
            leave()
        }
    }

    fun dismissDelete() {
        deleteDialog = false
        publish()
    }

    // ── Saving ─────────────────────────────────────────────────

    /** Persists the draft, then leaves. */
    fun save(leave: () -> Unit) = persist { leave() }

    /** Persists the draft, then hands the stored id to [onStarted]. */
    fun startNow(onStarted: (Long) -> Unit) = persist(onStarted)

    /**
     * Shared by save and startNow, which differ only in what they do with the stored id.
     */
    private fun persist(onSaved: (Long) -> Unit) {
        if (!ready || missing || saving) return
        // Validation runs on the prepared form, which is exactly what gets stored.
        val saveable = draft.preparedForSave()
        // Only the first issue is shown, and the save stops there.
        val issue = validate(saveable).firstOrNull()
        if (issue != null) {
            problem = issue
            publish()
            return
        }
        saving = true
        problem = null
        publish()
        viewModelScope.launch {
            // The repository returns the stored plan's id, which is handed to the callback after
            // the save completes.
            onSaved(planRepository.save(saveable))
        }
    }

    // ── State plumbing ─────────────────────────────────────────

    private fun edit(block: (WorkoutPlan) -> WorkoutPlan) {
        // Edits are dropped before loading, for a missing plan, and once saving has begun.
        if (!ready || missing || saving) return
        draft = block(draft)
        problem = null
        publish()
    }

    private fun applyLoaded(plan: WorkoutPlan) {
        baseline = plan
        draft = plan
        ready = true
        missing = false
        publish()
    }

    private fun publish() {
        // A fresh state object is emitted every time, with dirty recomputed from draft against
        // baseline.
        _ui.value = PlanEditorUiState(
            ready = ready,
            missing = missing,
            isNew = isNew,
            name = draft.name,
            exerciseType = draft.exerciseType,
            blocks = draft.blocks,
            expanded = expanded,
            paceUnit = paceUnit,
            zones = zones,
            problem = problem,
            dirty = ready && !missing && draft != baseline,
            discardDialog = discardDialog,
            deleteDialog = deleteDialog,
            saving = saving,
        )
    }
}
