package app.zonal.data

import androidx.room.withTransaction
import app.zonal.data.db.PlanBlockEntity
import app.zonal.data.db.PlanStepEntity
import app.zonal.data.db.WorkoutPlanEntity
import app.zonal.data.db.WorkoutPlanWithBlocks
import app.zonal.data.db.ZonalDatabase
import app.zonal.plan.PlanBlock
import app.zonal.plan.PlanStep
import app.zonal.plan.WorkoutPlan
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Blocks and steps are sorted by their order columns, so the model follows the stored sequence
 * rather than the order rows were loaded in.
 */
private fun WorkoutPlanWithBlocks.toModel(): WorkoutPlan = WorkoutPlan(
    id = plan.id,
    name = plan.name,
    exerciseType = plan.exerciseType,
    blocks = blocks.sortedBy { it.block.blockOrder }.map { blockWithSteps ->
        PlanBlock(
            repeatCount = blockWithSteps.block.repeatCount,
            steps = blockWithSteps.steps.sortedBy { it.stepOrder }.map { step ->
                PlanStep(
                    label = step.label,
                    durationMs = step.durationMs,
                    targetZone = step.targetZone,
                    speedDeciKmh = step.speedDeciKmh,
                    rpm = step.rpm,
                    resistance = step.resistance,
                    note = step.note,
                )
            },
        )
    },
)

/**
 * High-level repository for workout plans. Wraps the plan DAO and converts between the
 * Room entities and the domain [WorkoutPlan] model used by the rest of the app.
 *
 * Domain objects are keyed by their database id; [save] upserts the whole block/step
 * tree by replacing existing children of a known plan id with a fresh set.
 */
class PlanRepository(private val database: ZonalDatabase) {

    /** Live list of all plans. */
    fun plans(): Flow<List<WorkoutPlan>> =
        database.planDao().observeAll().map { summaries ->
            summaries.map { it.toModel() }
        }

    /** Fully loaded plan, or null if it doesn't exist. */
    suspend fun plan(id: Long): WorkoutPlan? =
        database.planDao().getWithBlocks(id)?.toModel()

    /**
     * Create or replace a plan. If [WorkoutPlan.id] is non-zero and the row exists, its
     * existing blocks are deleted and replaced with [WorkoutPlan]'s blocks. Otherwise
     * a new row is inserted. Returns the stored plan id.
     */
    suspend fun save(plan: WorkoutPlan): Long = database.withTransaction {
        // One timestamp is read so that createdWallMs and updatedWallMs match on insert.
        val now = System.currentTimeMillis()
        val dao = database.planDao()

        // An id of 0 marks a new plan. A non-zero id with no stored row also falls through to an
        // insert under a new id, so callers must use the returned id.
        val existing = if (plan.id != 0L) dao.getPlan(plan.id) else null
        val planId = if (existing != null) {
            dao.updatePlan(
                existing.copy(
                    name = plan.name,
                    exerciseType = plan.exerciseType,
                    updatedWallMs = now,
                )
            )
            // Old blocks go first so that the list index becomes each block's order again from
            // 0, and the saved tree replaces the stored one instead of adding to it.
            dao.deleteBlocksForPlan(existing.id)
            existing.id
        } else {
            dao.insertPlan(
                WorkoutPlanEntity(
                    name = plan.name,
                    exerciseType = plan.exerciseType,
                    createdWallMs = now,
                    updatedWallMs = now,
                )
            )
        }

        // Positions come from list order. An empty block list stores the plan with no blocks.
        plan.blocks.forEachIndexed { blockIndex, block ->
            val blockId = dao.insertBlock(
                PlanBlockEntity(
                    planId = planId,
                    blockOrder = blockIndex,
                    repeatCount = block.repeatCount,
                )
            )
            block.steps.forEachIndexed { stepIndex, step ->
                dao.insertStep(
                    PlanStepEntity(
                        blockId = blockId,
                        stepOrder = stepIndex,
                        label = step.label,
                        durationMs = step.durationMs,
                        targetZone = step.targetZone,
                        speedDeciKmh = step.speedDeciKmh,
                        rpm = step.rpm,
                        resistance = step.resistance,
                        note = step.note,
                    )
                )
            }
        }

        planId
    }

    suspend fun delete(id: Long) {
        database.planDao().deletePlan(id)
    }

    /** True if any plans exist yet. */
    suspend fun hasPlans(): Boolean = database.planDao().countPlans() > 0

    /** Saves every plan in [plans] within a single transaction. */
    suspend fun saveAll(plans: List<WorkoutPlan>) = database.withTransaction {
        // Each save runs inside this outer transaction, so if any plan fails, none of them are
        // stored. The ids returned by save are discarded.
        plans.forEach { save(it) }
    }
}
