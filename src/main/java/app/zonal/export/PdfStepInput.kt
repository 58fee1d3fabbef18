/*
 * One planned workout step: a label, a length in milliseconds and an optional target zone.
 */
package app.zonal.export

data class PdfStepInput(
    val label: String,
    val durationMs: Long,
    val targetZone: Int?,
)
