package app.zonal.export

import app.zonal.data.db.ExerciseType
import app.zonal.stats.ZoneSeconds

/** Data the PDF export is built from. */
data class PdfInput(
    val planName: String?,
    val demo: Boolean,
    val exerciseType: ExerciseType?,
    val startWallMs: Long,
    val timeZoneId: String,
    val activeDurationMs: Long,
    val totalElapsedMs: Long,
    val averageBpm: Int?,
    val maxBpm: Int?,
    val minBpm: Int?,
    val zoneSeconds: ZoneSeconds?,
    val steps: List<PdfStepInput>,
    val hasChart: Boolean,
    val labels: PdfLabels,
)
