package app.zonal.export

/** One sample as the exporter sees it. */
data class CsvSample(
    val elapsedMs: Long,
    val wallClockMs: Long,
    val bpm: Int,
    val stepIndex: Int?,
)
