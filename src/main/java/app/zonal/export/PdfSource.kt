/*
 * Holds the raw data of one recorded workout from which a PDF export is made. It keeps the summary
 * figures and planned steps together with the chart samples, events and zone set.
 */
package app.zonal.export

import app.zonal.chart.ChartEvent
import app.zonal.chart.ChartSample
import app.zonal.data.db.ExerciseType
import app.zonal.stats.ZoneSeconds
import app.zonal.zones.ZoneSet

/**
 * A null stat or zone field means that value is not known.
 */
data class PdfSource(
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
    val zoneSet: ZoneSet?,
    val samples: List<ChartSample>,
    val events: List<ChartEvent>,
    val steps: List<PdfStepInput>,
)
