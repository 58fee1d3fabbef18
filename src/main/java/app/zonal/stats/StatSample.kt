package app.zonal.stats

/**
 * One heart-rate sample to score. It carries the sample's own time, not a wall clock, in
 * milliseconds on the workout's time axis.
 */
data class StatSample(val elapsedMs: Long, val bpm: Int)
