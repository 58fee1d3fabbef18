package app.zonal.feature.plans

import app.zonal.data.db.ExerciseType
import app.zonal.data.settings.PaceUnit
import app.zonal.plan.PlanBlock
import app.zonal.plan.PlanProblem
import app.zonal.plan.StepAddress
import app.zonal.zones.ZoneSet

/**
 * The editor's working screen state.
 */
data class PlanEditorUiState(
    val ready: Boolean = false,
    val missing: Boolean = false,
    val isNew: Boolean = true,
    val name: String = "",
    val exerciseType: ExerciseType = ExerciseType.WALKING,
    val blocks: List<PlanBlock> = emptyList(),
    /** The expanded step, or null when none is. */
    val expanded: StepAddress? = null,
    val paceUnit: PaceUnit = PaceUnit.KMH,
    /** The zone set; null until one is known. */
    val zones: ZoneSet? = null,
    /** What [blocks] fails, or null when they are valid. */
    val problem: PlanProblem? = null,
    val dirty: Boolean = false,
    val discardDialog: Boolean = false,
    val deleteDialog: Boolean = false,
    val saving: Boolean = false,
)
