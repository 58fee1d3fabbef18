package app.zonal.data.db

import androidx.room.Embedded
import androidx.room.Relation

/** A plan header plus its blocks, each with its steps. In memory only. */
data class WorkoutPlanWithBlocks(
    @Embedded val plan: WorkoutPlanEntity,
    @Relation(entity = PlanBlockEntity::class, parentColumn = "id", entityColumn = "plan_id")
    val blocks: List<PlanBlockWithSteps>,
)
