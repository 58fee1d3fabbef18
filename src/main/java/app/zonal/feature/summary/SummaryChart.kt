package app.zonal.feature.summary

import app.zonal.chart.ChartEvent
import app.zonal.chart.ChartSample
import app.zonal.zones.ZoneSet

/**
 * The HR-over-time series the Summary screen draws, with its zone bands and events.
 *
 * [zones] may be null.
 */
data class SummaryChart(
    val samples: List<ChartSample>,
    val zones: ZoneSet?,
    val events: List<ChartEvent>,
    val activeDurationMs: Long,
)
