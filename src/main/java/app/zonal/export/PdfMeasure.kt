package app.zonal.export

/**
 * How tall each block of the report is.
 */
data class PdfMeasure(
    val contentHeight: Float,
    val titleStep: Float,
    val bodyStep: Float,
    val sectionStep: Float,
    val stepRow: Float,
    val chartHeight: Float,
)
