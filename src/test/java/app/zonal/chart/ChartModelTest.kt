/*
 * Runs chartModel on small sample sets against the 200 bpm default zones and checks the whole
 * model it builds: line segments made of per-column minimum and maximum bpm, the y range and
 * labels, x labels, step markers and the time span. One case is a finished workout, one has a
 * sample past the active time and no zones, and one is the live window with its target band.
 */
package app.zonal.chart

import app.zonal.zones.defaultZones
import org.junit.Assert.assertEquals
import org.junit.Test

class ChartModelTest {
    private val zones = defaultZones(200) // 100, 120, 140, 160, 180, 200

    @Test
    fun completedChartSplitsGapsIntoSegmentsOfColumns() {
        val samples = listOf(ChartSample(12_000, 130), ChartSample(0, 100), ChartSample(3_000, 110),
            ChartSample(6_000, 120), ChartSample(17_000, 90))
        val events = listOf(ChartEvent(30_000, ChartEventType.STEP_START), ChartEvent(0, ChartEventType.STEP_START))
        // With 12 columns over 60 000 ms, each column spans 5 000 ms: the 0 and 3 000 ms samples
        // share column 0 (min 100, max 110), 6 000 ms lands in column 1, and 12 000 and 17 000 ms
        // land in columns 2 and 3.
        val model = chartModel(samples, zones, events, columnCount = 12, activeDurationMs = 60_000)
        // A 6 s gap breaks the line; exactly 5 s stays joined.
        assertEquals(listOf(
            listOf(ChartColumn(0, 100, 110), ChartColumn(1, 120, 120)),
            listOf(ChartColumn(2, 130, 130), ChartColumn(3, 90, 90)),
        ), model.segments.map { it.columns })
        // The range reaches 5 bpm past both the lowest sample, 90, and the top boundary, 200.
        assertEquals(listOf(85, 205), listOf(model.yMin, model.yMax))
        assertEquals(listOf(100, 120, 140, 160, 180), model.yLabels)
        assertEquals(listOf(XLabel(0, 0), XLabel(1, 60_000)), model.xLabels)
        assertEquals(listOf(0L, 30_000L), model.stepMarkersMs)
        assertEquals(60_000L, model.spanMs)
    }

    @Test
    fun spanStretchesPastTheActiveTimeAndWithoutZonesPadsTheSamples() {
        // Four columns over the stretched 90 000 ms span put the sample at the very end into the
        // last column, 3.
        val model = chartModel(listOf(ChartSample(90_000, 100)), null, emptyList(), 4, 60_000)
        assertEquals(90_000L, model.spanMs)
        assertEquals(listOf(90, 110), listOf(model.yMin, model.yMax))
        assertEquals(listOf(ChartColumn(3, 100, 100)), model.segments.single().columns)
    }

    @Test
    fun liveWindowKeepsSevenMinutesAndTheTargetBand() {
        val samples = listOf(ChartSample(100_000, 100), ChartSample(180_000, 110), ChartSample(590_000, 150))
        val events = listOf(ChartEvent(200_000, ChartEventType.STEP_START))
        // Only the last seven minutes of the 600 000 ms active time are kept, from 180 000 ms on:
        // the 100 000 ms sample is dropped, and times shift so 590 000 becomes 410 000, which
        // falls in column 6 of seven 60 000 ms columns. The band covers zone 3, 140 to 160, with
        // guides at the neighbouring boundaries 120 and 180.
        val model = chartModel(samples, zones, events, 7, 600_000, live = true, targetZone = 3)
        assertEquals(ChartModel(
            segments = listOf(
                ChartSegment(listOf(ChartSample(0, 110)), listOf(ChartColumn(0, 110, 110))),
                ChartSegment(listOf(ChartSample(410_000, 150)), listOf(ChartColumn(6, 150, 150))),
            ),
            yMin = 105, yMax = 185, yLabels = listOf(120, 140, 160, 180), xLabels = emptyList(),
            xStepMinutes = 0, stepMarkersMs = emptyList(), spanMs = LIVE_WINDOW_MS, live = true,
            bandZone = 3, bandLowBpm = 140, bandHighBpm = 160, guideBpms = listOf(120, 180),
        ), model)
    }
}
