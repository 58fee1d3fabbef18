/*
 * Pairs an elapsed time in milliseconds with an integer bpm value, compared by both fields.
 */
package app.zonal.chart

data class ChartSample(val elapsedMs: Long, val bpm: Int)
