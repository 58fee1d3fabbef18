package app.zonal.data.db

import androidx.room.Embedded
import androidx.room.Relation

/** A plan block plus its steps. In memory only. */
data class PlanBlockWithSteps(
    @Embedded val block: PlanBlockEntity,
    @Relation(parentColumn = "id", entityColumn = "block_id")
    val steps: List<PlanStepEntity>,
)
