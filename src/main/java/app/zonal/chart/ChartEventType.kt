/*
 * Kinds of chart event; chartModel turns STEP_START into step markers.
 */
package app.zonal.chart

enum class ChartEventType {
    STEP_START,
}
