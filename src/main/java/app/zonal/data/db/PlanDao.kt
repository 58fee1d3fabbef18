/*
 * Reads and writes workout plans with their nested blocks and steps. Rows are written parent
 * first: the id that insertPlan returns feeds each block's planId, and the id that insertBlock
 * returns feeds each step's blockId, because the foreign keys reject children of missing rows.
 */
package app.zonal.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/** Workout plans with their blocks and steps. Deleting a plan cascades to its children. */
@Dao
interface PlanDao {
    /** Every plan with its blocks and steps, by name, observed live. */
    @Transaction
    @Query("SELECT * FROM workout_plan ORDER BY name COLLATE NOCASE ASC, id ASC")
    fun observeAll(): Flow<List<WorkoutPlanWithBlocks>>

    /**
     * Runs in one transaction, so the plan, its blocks and its steps all come from one consistent
     * read. Returns null when no plan has the id.
     */
    @Transaction
    @Query("SELECT * FROM workout_plan WHERE id = :id")
    suspend fun getWithBlocks(id: Long): WorkoutPlanWithBlocks?

    @Query("SELECT * FROM workout_plan WHERE id = :id")
    suspend fun getPlan(id: Long): WorkoutPlanEntity?

    @Update
    suspend fun updatePlan(plan: WorkoutPlanEntity)

    /** Deletes the plan's blocks, and through the cascade their steps. */
    @Query("DELETE FROM plan_block WHERE plan_id = :planId")
    suspend fun deleteBlocksForPlan(planId: Long)

    /**
     * Each insert returns the new row id. A conflict, such as a repeated id, throws instead of
     * replacing the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertPlan(plan: WorkoutPlanEntity): Long

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertBlock(block: PlanBlockEntity): Long

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertStep(step: PlanStepEntity): Long

    @Query("DELETE FROM workout_plan WHERE id = :id")
    suspend fun deletePlan(id: Long)

    /**
     * Returns 0 when no plans exist.
     */
    @Query("SELECT COUNT(*) FROM workout_plan")
    suspend fun countPlans(): Int
}
