package app.zonal.export

/** One workout-step row on the PDF breakdown. */
data class PdfStepRow(val start: String, val duration: String, val label: String, val target: String)
