/*
 * Builds a printable workout report. pdfBlocks turns a PdfInput into an ordered list of title,
 * body, section, chart and step blocks. paginate then fills pages by adding each block's fixed
 * height from a PdfMeasure until the content height would overflow. The PDF_ constants set the
 * page geometry, and standardPdfMeasure and pdfChartHeight bundle it so the chart scales to the
 * content width.
 */
package app.zonal.export

import app.zonal.data.db.ExerciseType
import app.zonal.workout.formatActiveDuration
import app.zonal.workout.formatZoneTime
import app.zonal.workout.workoutDate
import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneId

const val PDF_PAGE_WIDTH = 595
const val PDF_PAGE_HEIGHT = 842
const val PDF_MARGIN_X = 36f
const val PDF_MARGIN_TOP = 40f
const val PDF_MARGIN_BOTTOM = 36f
const val PDF_TITLE_SIZE = 20f
const val PDF_SECTION_SIZE = 14f
const val PDF_BODY_SIZE = 12f
const val PDF_STEP_SIZE = 11f
const val PDF_TITLE_STEP = 32f
const val PDF_SECTION_STEP = 28f
const val PDF_BODY_STEP = 18f
const val PDF_STEP_ROW = 18f

/**
 * Scales the chart to the full content width while keeping its aspect ratio, e.g. 16:9 gives 523 *
 * 9 / 16 = 294.1875.
 */
fun pdfChartHeight(aspectWidth: Float, aspectHeight: Float): Float =
    (pdfContentWidth() * aspectHeight / aspectWidth)

fun standardPdfMeasure(chartHeight: Float): PdfMeasure =
    PdfMeasure(
        contentHeight = pdfContentHeight(),
        titleStep = PDF_TITLE_STEP,
        sectionStep = PDF_SECTION_STEP,
        bodyStep = PDF_BODY_STEP,
        stepRow = PDF_STEP_ROW,
        chartHeight = chartHeight,
    )

/**
 * Formats the workout start in the workout's own zone. An ID that ZoneId.of rejects falls back to
 * the device's default zone instead of failing the export.
 */
fun pdfFileName(startWallMs: Long, timeZoneId: String): String {
    val zone = try {
        ZoneId.of(timeZoneId)
    } catch (error: DateTimeException) {
        ZoneId.systemDefault()
    }
    val stamp = Instant.ofEpochMilli(startWallMs).atZone(zone).format(fileStamp)
    return "zonal-$stamp.pdf"
}

fun pdfBlocks(input: PdfInput): List<PdfBlock> {
    val labels = input.labels
    val blocks = mutableListOf<PdfBlock>()
    // A null or blank plan name falls back to labels.justRecord.
    var title = input.planName?.takeIf { it.isNotBlank() } ?: labels.justRecord
    if (input.demo) title += " · ${labels.demo}"
    blocks.add(PdfBlock.Title(title))
    // With no exercise type, no line is added for it.
    exerciseLabel(input.exerciseType, labels)?.let { blocks.add(PdfBlock.Body(it)) }
    blocks.add(PdfBlock.Body(pdfDateTime(input.startWallMs, input.timeZoneId)))
    blocks.add(PdfBlock.Body("${formatActiveDuration(input.activeDurationMs)} ${labels.active}"))
    blocks.add(PdfBlock.Body("${formatActiveDuration(input.totalElapsedMs)} ${labels.total}"))
    blocks.add(PdfBlock.Body(statLine(labels.average, input.averageBpm, labels)))
    blocks.add(PdfBlock.Body(statLine(labels.max, input.maxBpm, labels)))
    blocks.add(PdfBlock.Body(statLine(labels.min, input.minBpm, labels)))
    val zoneSeconds = input.zoneSeconds
    // Without zone totals, only the noZones line is written; otherwise a heading is followed by
    // one line per zone 1 to 5.
    if (zoneSeconds == null) {
        blocks.add(PdfBlock.Body(labels.noZones))
    } else {
        blocks.add(PdfBlock.Section(labels.timeInZones))
        blocks.add(zoneLine(1, zoneSeconds.zone1, labels))
        blocks.add(zoneLine(2, zoneSeconds.zone2, labels))
        blocks.add(zoneLine(3, zoneSeconds.zone3, labels))
        blocks.add(zoneLine(4, zoneSeconds.zone4, labels))
        blocks.add(zoneLine(5, zoneSeconds.zone5, labels))
    }
    blocks.add(PdfBlock.Section(labels.heartRate))
    if (input.hasChart) blocks.add(PdfBlock.Chart) else blocks.add(PdfBlock.Body(labels.noHeartRate))
    if (input.steps.isNotEmpty()) {
        blocks.add(PdfBlock.Section(labels.steps))
        // Holds the running offset, so each step row shows where that step begins. Negative
        // durations are clamped to 0 so the offset never goes back, e.g. 60000, -5, 30000 start at
        // 0, 60000, 60000.
        var start = 0L
        for (step in input.steps) {
            val duration = step.durationMs.coerceAtLeast(0L)
            blocks.add(
                PdfBlock.Step(
                    PdfStepRow(
                        start = formatActiveDuration(start),
                        duration = formatActiveDuration(duration),
                        label = step.label,
                        target = targetText(step.targetZone, labels),
                    ),
                ),
            )
            start += duration
        }
    }
    return blocks
}

/**
 * Returns no pages for no blocks. Otherwise every block is kept, in order.
 */
fun paginate(blocks: List<PdfBlock>, measure: PdfMeasure): List<PdfPage> {
    if (blocks.isEmpty()) return emptyList()
    val pages = mutableListOf(mutableListOf<PdfBlock>())
    var used = 0f
    for (index in blocks.indices) {
        val block = blocks[index]
        val next = blocks.getOrNull(index + 1)
        val needed = blockHeight(block, measure)
        // A section heading must fit together with the block that follows it.
        val forced = if (block is PdfBlock.Section && next != null) {
            needed + blockHeight(next, measure)
        } else {
            needed
        }
        // A block never leaves an empty page. This means a block taller than the content height,
        // such as a tall chart, stays where it is instead of starting page after page.
        val pageHasBlocks = used > 0f
        val moves = pageHasBlocks && used + forced > measure.contentHeight
        if (moves) {
            pages.add(mutableListOf())
            used = 0f
        }
        pages.last().add(block)
        used += needed
    }
    return pages.filter { it.isNotEmpty() }.map { PdfPage(it.toList()) }
}

/**
 * Heights depend only on the block type, not on its text length.
 */
fun blockHeight(block: PdfBlock, measure: PdfMeasure): Float = when (block) {
    is PdfBlock.Title -> measure.titleStep
    is PdfBlock.Body -> measure.bodyStep
    is PdfBlock.Section -> measure.sectionStep
    PdfBlock.Chart -> measure.chartHeight
    is PdfBlock.Step -> measure.stepRow
}

/**
 * Because this when is used as a value over the enum, a new ExerciseType will not compile until it
 * is mapped here.
 */
private fun exerciseLabel(type: ExerciseType?, labels: PdfLabels): String? = when (type) {
    null -> null
    ExerciseType.WALKING -> labels.walking
    ExerciseType.RUNNING -> labels.running
    ExerciseType.ELLIPTICAL -> labels.elliptical
}

private fun pdfDateTime(startWallMs: Long, timeZoneId: String): String {
    val stamp = workoutDate(startWallMs, timeZoneId, startWallMs)
    return "${stamp.written} · ${stamp.time}"
}

private fun statLine(label: String, bpm: Int?, labels: PdfLabels): String {
    // For example, label "Avg" with 140 gives "Avg 140 bpm" if labels.bpm is "bpm".
    val value = if (bpm == null) labels.unavailable else "$bpm ${labels.bpm}"
    return "$label $value"
}

private fun zoneLine(zone: Int, seconds: Long, labels: PdfLabels): PdfBlock.Body {
    // zone is 1-based while zoneNames is 0-based. A missing name becomes empty rather than
    // throwing.
    val name = labels.zoneNames.getOrElse(zone - 1) { "" }
    return PdfBlock.Body("Z$zone $name ${formatZoneTime(seconds)}")
}

private fun targetText(zone: Int?, labels: PdfLabels): String {
    // Any zone outside 1..5, or none, shows labels.noTarget.
    if (zone == null || zone !in 1..5) return labels.noTarget
    val name = labels.zoneNames.getOrElse(zone - 1) { "" }
    return "Z$zone $name"
}

/**
 * 595 minus two 36 margins gives 523.
 */
fun pdfContentWidth(): Float = PDF_PAGE_WIDTH - PDF_MARGIN_X * 2

/**
 * 842 minus 40 and 36 gives 766.
 */
fun pdfContentHeight(): Float = PDF_PAGE_HEIGHT - PDF_MARGIN_TOP - PDF_MARGIN_BOTTOM
