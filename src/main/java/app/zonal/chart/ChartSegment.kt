/*
 * Bundles a list of ChartSample values with a list of ChartColumn values into one data value.
 */
package app.zonal.chart

data class ChartSegment(val samples: List<ChartSample>, val columns: List<ChartColumn>)
