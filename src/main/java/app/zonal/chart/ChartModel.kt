/*
 * Turns heart-rate samples into a ChartModel that a view can draw, in either live or static mode.
 * Samples are sorted, split into segments wherever a gap exceeds five seconds, and each segment is
 * reduced to a per-column min and max bpm. Live mode shows only the trailing seven minutes,
 * shifted to start at zero, with a target-zone band and guide lines but no x labels or step
 * markers. Static mode spans the whole session and picks an x-label step that keeps labels to six
 * where it can. Both modes pad the y range, by 5 bpm when zones exist and by 10 otherwise.
 */
package app.zonal.chart

import app.zonal.zones.ZoneSet

data class ChartModel(
    val segments: List<ChartSegment>,
    val yMin: Int?,
    val yMax: Int?,
    val yLabels: List<Int>,
    val xLabels: List<XLabel>,
    val xStepMinutes: Int,
    val stepMarkersMs: List<Long>,
    val spanMs: Long,
    val live: Boolean = false,
    val bandZone: Int? = null,
    val bandLowBpm: Int? = null,
    val bandHighBpm: Int? = null,
    val guideBpms: List<Int> = emptyList(),
)

// Live graph shows a fixed seven-minute window; Y range is padded by a fixed amount.
private val X_LABEL_STEPS_MINUTES = intArrayOf(1, 2, 5, 10, 15, 30)
private const val MAX_X_LABELS = 6
/**
 * 7 × 60 × 1000 = 420,000 ms.
 */
const val LIVE_WINDOW_MS = 7 * 60 * 1000L
private const val Y_PAD_WITHOUT_ZONES = 10
private const val Y_PAD_WITH_ZONES = 5

/**
 * Keeps samples in [activeMs − window, activeMs] and rebases them to the window start. For
 * activeMs 600,000, a sample at 200,000 becomes 20,000. Before seven minutes have passed, startMs
 * is negative, so with activeMs 60,000 a sample at 30,000 becomes 390,000 and sits near the right
 * edge.
 */
fun liveWindow(samples: List<ChartSample>, activeMs: Long): List<ChartSample> {
    val startMs = activeMs - LIVE_WINDOW_MS
    return samples
        .filter { it.elapsedMs >= startMs && it.elapsedMs <= activeMs }
        .map { it.copy(elapsedMs = it.elapsedMs - startMs) }
}

fun chartModel(
    samples: List<ChartSample>,
    zones: ZoneSet?,
    events: List<ChartEvent>,
    columnCount: Int,
    activeDurationMs: Long,
    live: Boolean = false,
    targetZone: Int? = null,
): ChartModel {
    val visible = if (live) liveWindow(samples, activeDurationMs) else samples
    // splitSegments compares neighbours and spanMs reads the last element, so both depend on this
    // time order.
    val ordered = visible.sortedWith(compareBy(ChartSample::elapsedMs, ChartSample::bpm))
    val span = if (live) LIVE_WINDOW_MS else spanMs(ordered, activeDurationMs)
    // A negative count becomes 0, which makes downsample return no columns.
    val columns = columnCount.coerceAtLeast(0)
    val segments = splitSegments(ordered).map { p -> ChartSegment(p, downsample(p, span, columns)) }
    val band = if (live) liveBand(zones, targetZone) else null
    val yLabels = if (live) liveYLabels(zones) else yLabels(zones)
    val (minY, maxY) = if (live)
        liveYRange(ordered, zones, band) else yRange(ordered.minOfOrNull { it.bpm }, ordered.maxOfOrNull { it.bpm }, zones)
    // Integer division truncates, so 7 min 59 s gives 7.
    val durationMinutes = (span / 60_000).toInt()
    val xStepMin = if (live) 0 else xLabelStep(durationMinutes)
    val xLabels = if (live) emptyList() else xLabels(durationMinutes, xStepMin)
    val markers = if (live) emptyList() else events
        .filter { it.type == ChartEventType.STEP_START }
        .map { it.elapsedMs }
        .sorted()

    return ChartModel(
        segments = segments,
        yMin = minY,
        yMax = maxY,
        yLabels = yLabels,
        xLabels = xLabels,
        xStepMinutes = xStepMin,
        stepMarkersMs = markers,
        spanMs = span,
        live = live,
        bandZone = band?.zone,
        bandLowBpm = band?.low,
        bandHighBpm = band?.high,
        guideBpms = when {
            !live -> emptyList()
            // With a band, labels equal to its low or high edge are left out of the guides.
            band == null -> yLabels
            else -> yLabels.filter { y -> y != band.low && y != band.high }
        },
    )
}

/**
 * Only a gap strictly over 5,000 ms starts a new segment: samples at 0, 5,000 and 11,000 give [0,
 * 5,000] and [11,000].
 */
private fun splitSegments(ordered: List<ChartSample>): List<List<ChartSample>> {
    if (ordered.isEmpty()) return emptyList()
    val gapMs = 5_000
    val segments = mutableListOf<List<ChartSample>>()
    var current = mutableListOf(ordered.first())
    for (i in 1 until ordered.size) {
        if (ordered[i].elapsedMs - ordered[i - 1].elapsedMs > gapMs) {
            segments.add(current.toList())
            current = mutableListOf()
        }
        current.add(ordered[i])
    }
    segments.add(current.toList())
    return segments
}

private fun spanMs(ordered: List<ChartSample>, activeMs: Long): Long {
    val lastSample = ordered.lastOrNull()?.elapsedMs ?: 0L
    // Samples recorded past the active duration still fit inside the span.
    return maxOf(activeMs, lastSample, 0L)
}

// Groups samples into columns and keeps the min and max bpm of each column.
private fun downsample(ordered: List<ChartSample>, spanMs: Long, columnCount: Int): List<ChartColumn> {
    if (ordered.isEmpty() || columnCount <= 0) return emptyList()
    // Columns that receive no sample are absent from the result rather than empty.
    val buckets = LinkedHashMap<Int, Pair<Int, Int>>()
    ordered.forEach { sample ->
        val index = columnIndex(sample.elapsedMs, spanMs, columnCount)
        val previous = buckets[index]
        buckets[index] = if (previous == null) {
            sample.bpm to sample.bpm
        } else {
            minOf(previous.first, sample.bpm) to maxOf(previous.second, sample.bpm)
        }
    }
    return buckets.map { (index, range) -> ChartColumn(index, range.first, range.second) }
        .sortedBy { it.index }
}

private fun columnIndex(elapsedMs: Long, spanMs: Long, columnCount: Int): Int = when {
    elapsedMs <= 0 || columnCount <= 1 || spanMs <= 0 -> 0
    elapsedMs >= spanMs -> columnCount - 1
    else -> ((elapsedMs * columnCount) / spanMs).toInt().coerceIn(0, columnCount - 1)
}

/**
 * With zones and data from 95 to 170 over z1Low 100 and z5High 190, the range is 90 to 195. With
 * neither zones nor data, both ends are null.
 */
private fun yRange(minBpm: Int?, maxBpm: Int?, zones: ZoneSet?): Pair<Int?, Int?> {
    if (zones != null) {
        val min = minBpm?.let { minOf(zones.z1Low, it) } ?: zones.z1Low
        val max = maxBpm?.let { maxOf(zones.z5High, it) } ?: zones.z5High
        return (min - Y_PAD_WITH_ZONES) to (max + Y_PAD_WITH_ZONES)
    }
    if (minBpm == null || maxBpm == null) return null to null
    return (minBpm - Y_PAD_WITHOUT_ZONES) to (maxBpm + Y_PAD_WITHOUT_ZONES)
}

private fun yLabels(zones: ZoneSet?): List<Int> {
    if (zones == null) return emptyList()
    return listOf(zones.z1Low, zones.z2Low, zones.z3Low, zones.z4Low, zones.z5Low)
}

/**
 * Zone n runs from its low to the next zone's low, and zone 5 ends at z5High; for example, target
 * 3 yields z3Low to z4Low.
 */
private fun liveBand(zones: ZoneSet?, targetZone: Int?): LiveBand? {
    if (zones == null || targetZone == null || targetZone !in 1..5) return null
    val (low, high) = when (targetZone) {
        1 -> zones.z1Low to zones.z2Low
        2 -> zones.z2Low to zones.z3Low
        3 -> zones.z3Low to zones.z4Low
        4 -> zones.z4Low to zones.z5Low
        else -> zones.z5Low to zones.z5High
    }
    return LiveBand(targetZone, low, high)
}

// Live labels leave out the Z1 lower boundary.
private fun liveYLabels(zones: ZoneSet?): List<Int> {
    if (zones == null) return emptyList()
    return listOf(zones.z2Low, zones.z3Low, zones.z4Low, zones.z5Low)
}

private fun liveYRange(ordered: List<ChartSample>, zones: ZoneSet?, band: LiveBand?): Pair<Int?, Int?> {
    // The six extra slots hold the four zone boundaries and the two band edges.
    val values = ArrayList<Int>(ordered.size + 6)
    ordered.forEach { values.add(it.bpm) }
    if (zones != null) {
        values.add(zones.z2Low); values.add(zones.z3Low); values.add(zones.z4Low); values.add(zones.z5Low)
    }
    if (band != null) { values.add(band.low); values.add(band.high) }
    if (values.isEmpty()) return null to null
    val pad = if (zones != null) Y_PAD_WITH_ZONES else Y_PAD_WITHOUT_ZONES
    // At least one value is present here, so both the minimum and the maximum exist.
    return (values.minOrNull()!! - pad) to (values.maxOrNull()!! + pad)
}

private fun xLabelStep(durationMinutes: Int): Int {
    val duration = durationMinutes.coerceAtLeast(0)
    // This picks the smallest step with at most six labels, counting minute 0. For 42 minutes, 1
    // gives 43, 2 gives 22 and 5 gives 9, but 10 gives 5. Beyond 179 minutes nothing fits, so 30
    // is used and more than six labels result.
    val step = X_LABEL_STEPS_MINUTES.firstOrNull { duration / it + 1 <= MAX_X_LABELS }
    return step ?: X_LABEL_STEPS_MINUTES.last()
}

private fun xLabels(durationMinutes: Int, stepMinutes: Int): List<XLabel> {
    val duration = durationMinutes.coerceAtLeast(0)
    // Labels fall on multiples of the step up to the duration inclusive, so 42 minutes with step
    // 10 gives 0, 10, 20, 30 and 40. A step of 0 would throw, and this is only reached in static
    // mode, where the step is at least 1.
    return (0..duration step stepMinutes).map { minute -> XLabel(minute, minute * 60_000L) }
}
