/*
 * A typed point on the chart timeline, in elapsed milliseconds.
 */
package app.zonal.chart

data class ChartEvent(
    val elapsedMs: Long,
    val type: ChartEventType,
)
