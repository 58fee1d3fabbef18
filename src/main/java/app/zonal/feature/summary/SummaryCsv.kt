package app.zonal.feature.summary

/** A built CSV: its file name and its text. */
data class SummaryCsv(val fileName: String, val text: String)
