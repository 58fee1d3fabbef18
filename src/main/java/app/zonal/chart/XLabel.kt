package app.zonal.chart

/**
 * One x-axis tick: the label's [minutes] text and the [elapsedMs] it sits at.
 */
data class XLabel(val minutes: Int, val elapsedMs: Long)
