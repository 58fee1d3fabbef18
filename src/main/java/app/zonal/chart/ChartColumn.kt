package app.zonal.chart

/** One chart column and the heart-rate range it covers. */
data class ChartColumn(
    val index: Int,
    val minBpm: Int,
    val maxBpm: Int,
)
