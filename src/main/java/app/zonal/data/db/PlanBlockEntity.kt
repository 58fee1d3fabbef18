/*
 * Room row for one plan block. It belongs to a workout plan and is removed with it, and the
 * plan_id index serves per-plan lookups.
 */
package app.zonal.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** One block of a plan: [repeatCount] passes through its steps, at [blockOrder] in the plan. */
@Entity(
    tableName = "plan_block",
    foreignKeys = [
        ForeignKey(
            entity = WorkoutPlanEntity::class,
            parentColumns = ["id"],
            childColumns = ["plan_id"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
    indices = [Index("plan_id")],
)
/**
 * An id of 0 lets the database assign one. blockOrder and repeatCount are stored as given, with no
 * range check here.
 */
data class PlanBlockEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "plan_id") val planId: Long,
    @ColumnInfo(name = "block_order") val blockOrder: Int,
    @ColumnInfo(name = "repeat_count") val repeatCount: Int,
)
