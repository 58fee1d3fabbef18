package app.zonal.export

/** A plan step as the exporter sees it, resolved by [stepIndex] for the label + target. */
data class CsvStep(
    val stepIndex: Int,
    val label: String,
    val targetZone: Int?,
)
