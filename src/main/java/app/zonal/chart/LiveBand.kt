package app.zonal.chart

/**
 * A zone band for the live chart: the 1-based [zone] and its [low]..[high] bpm edges.
 */
internal data class LiveBand(val zone: Int, val low: Int, val high: Int)
