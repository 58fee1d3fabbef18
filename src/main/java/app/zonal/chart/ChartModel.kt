package app.zonal.chart

/**
 * live, the band fields and guideBpms have defaults, so callers set them only when used.
 */
internal data class ChartModel(
    val segments: List<ChartSegment>,
    val yMin: Int?,
    val yMax: Int?,
    val yLabels: List<Int>,
    val xLabels: List<XLabel>,
    val xStepMinutes: Int,
    val stepMarkersMs: List<Long>,
    val spanMs: Long,
    val live: Boolean = false,
    val bandZone: Int? = null,
    val bandLowBpm: Int? = null,
    val bandHighBpm: Int? = null,
    val guideBpms: List<Int> = emptyList(),
)
