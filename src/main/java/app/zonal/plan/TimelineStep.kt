package app.zonal.plan

/** One step of an expanded [Timeline]. */
data class TimelineStep(
    val index: Int,
    val label: String,
    val durationMs: Long,
    val targetZone: Int?,
    val speedDeciKmh: Int?,
    val rpm: Int?,
    val resistance: Int?,
    val note: String?,
    val startMs: Long,
    val repeatIndex: Int = 1,
    val repeatCount: Int = 1,
)
