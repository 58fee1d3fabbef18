/*
 * Room row for one step of a plan block. It is removed with its block through the cascade, and it
 * is indexed on block_id so that a block's steps load in one query.
 */
package app.zonal.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** One step of a plan block, at [stepOrder] in the block. */
@Entity(
    tableName = "plan_step",
    foreignKeys = [
        ForeignKey(
            entity = PlanBlockEntity::class,
            parentColumns = ["id"],
            childColumns = ["block_id"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
    indices = [Index("block_id")],
)
/**
 * Only label and durationMs are required. targetZone, speedDeciKmh, rpm, resistance and note are
 * optional and stored as SQL NULL when absent. An id of 0 lets the database assign one.
 */
data class PlanStepEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "block_id") val blockId: Long,
    @ColumnInfo(name = "step_order") val stepOrder: Int,
    val label: String,
    @ColumnInfo(name = "duration_ms") val durationMs: Long,
    @ColumnInfo(name = "target_zone") val targetZone: Int?,
    @ColumnInfo(name = "speed_deci_kmh") val speedDeciKmh: Int?,
    val rpm: Int?,
    val resistance: Int?,
    val note: String?,
)
