/*
 * Assembles the session report as an A4 PDF on Android's PdfDocument. `bytes` turns a PdfSource
 * plus localized strings into a PdfInput, builds blocks with pdfBlocks, splits them into pages
 * with paginate, then draws each page with light-theme colors, Geist fonts (falling back to system
 * faces) and one chart model shared by every page. `drawPage` walks a page's blocks from the top,
 * moving a y cursor down by the measure's height for each block kind. The heights used to split
 * pages and to draw must therefore stay the same. `drawStep` places step-table text in fixed
 * columns.
 */
package app.zonal.export

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.res.ResourcesCompat
import app.zonal.R
import app.zonal.chart.ChartModel
import app.zonal.chart.HrChartColors
import app.zonal.chart.HrChartRenderer
import app.zonal.chart.chartModel
import app.zonal.ui.theme.LightZonalColors
import app.zonal.zones.ZoneSet
import java.io.ByteArrayOutputStream

object PdfExporter {
    /**
     * Renders the report to a paginated A4 document, returning the PDF bytes. Pagination
     * is computed first (pure layout) so each page is then drawn in one pass.
     */
    fun bytes(
        context: Context,
        source: PdfSource,
    ): ByteArray {
        // Strings are read from resources once, here, and then carried inside PdfInput, so layout
        // and drawing need no Context.
        val labels = labels(context)
        val input =
            PdfInput(
                planName = source.planName,
                demo = source.demo,
                exerciseType = source.exerciseType,
                startWallMs = source.startWallMs,
                timeZoneId = source.timeZoneId,
                activeDurationMs = source.activeDurationMs,
                totalElapsedMs = source.totalElapsedMs,
                averageBpm = source.averageBpm,
                maxBpm = source.maxBpm,
                minBpm = source.minBpm,
                zoneSeconds = source.zoneSeconds,
                steps = source.steps,
                hasChart = source.samples.isNotEmpty(),
                labels = labels,
            )
        // This one measure is given to both paginate and drawPage, so the block heights used to
        // split pages are the same ones used to move the y cursor.
        val measure = standardPdfMeasure(pdfChartHeight(HrChartRenderer.ASPECT_WIDTH, HrChartRenderer.ASPECT_HEIGHT))
        val pages = paginate(pdfBlocks(input), measure)

        val light = LightZonalColors // the report is always light-themed
        val ink = light.ink.toArgb()
        val paper = light.canvas.toArgb()
        val colors =
            HrChartColors(
                ink,
                light.inkFaint.toArgb(),
                light.lineStrong.toArgb(),
                light.z1Soft.toArgb(),
                light.z2Soft.toArgb(),
                light.z3Soft.toArgb(),
                light.z4Soft.toArgb(),
                light.z5Soft.toArgb(),
            )
        // If the medium font can't be loaded, it falls back to whatever face `sans` resolved to,
        // so titles and body text stay in the same family.
        val sans: Typeface = ResourcesCompat.getFont(context, R.font.geist_regular) ?: Typeface.SANS_SERIF
        val medium: Typeface = ResourcesCompat.getFont(context, R.font.geist_medium) ?: sans
        val mono: Typeface = ResourcesCompat.getFont(context, R.font.geist_mono_regular) ?: Typeface.MONOSPACE
        val contentWidth = pdfContentWidth()

        // The chart is laid out at 340 wide; scale it to the page content width.
        val scale = contentWidth / HrChartRenderer.ASPECT_WIDTH
        // The model is built once for all pages. Its column count comes from contentWidth, the
        // same width that drawPage later receives as chartWidth, so the model's columns match the
        // rendered ones. There is no model exactly when hasChart is false.
        val model =
            if (source.samples.isEmpty()) {
                null
            } else {
                chartModel(
                    source.samples,
                    source.zoneSet,
                    source.events,
                    HrChartRenderer.columnCount(contentWidth),
                    source.activeDurationMs,
                )
            }
        val chartRenderer = HrChartRenderer()
        val document = PdfDocument()
        try {
            pages.forEachIndexed { index, page ->
                val info = PdfDocument.PageInfo.Builder(PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT, index + 1).create()
                val pdfPage = document.startPage(info)
                drawPage(
                    pdfPage.canvas,
                    page,
                    measure,
                    paper,
                    ink,
                    sans,
                    medium,
                    mono,
                    contentWidth,
                    scale,
                    model,
                    source.zoneSet,
                    colors,
                    chartRenderer,
                )
                // Each page must be finished before the next startPage and before writeTo.
                document.finishPage(pdfPage)
            }
            val stream = ByteArrayOutputStream()
            document.writeTo(stream)
            return stream.toByteArray()
        } finally {
            // Closing in finally frees the document even when drawing or writing throws. The byte
            // array has already been copied out of the stream before close runs.
            document.close()
        }
    }
}

internal fun labels(context: Context): PdfLabels = PdfLabels(
    justRecord = context.getString(R.string.action_just_record),
    demo = context.getString(R.string.label_demo),
    walking = context.getString(R.string.exercise_walking),
    running = context.getString(R.string.exercise_running),
    elliptical = context.getString(R.string.exercise_elliptical),
    active = context.getString(R.string.unit_active),
    total = context.getString(R.string.summary_total, "").trim(),
    average = context.getString(R.string.label_avg_hr),
    max = context.getString(R.string.label_max_hr),
    min = context.getString(R.string.label_min_hr),
    bpm = context.getString(R.string.unit_bpm),
    unavailable = context.getString(R.string.heart_rate_unavailable),
    timeInZones = context.getString(R.string.label_time_in_zones),
    zoneNames = listOf(
        context.getString(R.string.zone_name_1), context.getString(R.string.zone_name_2),
        context.getString(R.string.zone_name_3), context.getString(R.string.zone_name_4),
        context.getString(R.string.zone_name_5),
    ),
    noZones = context.getString(R.string.summary_no_zones),
    heartRate = context.getString(R.string.summary_heart_rate),
    noHeartRate = context.getString(R.string.chart_no_heart_rate),
    steps = context.getString(R.string.pdf_steps),
    noTarget = context.getString(R.string.heart_rate_unavailable),
)

/** Draw one composed page onto [canvas]. */
internal fun drawPage(
    canvas: Canvas,
    page: PdfPage,
    measure: PdfMeasure,
    canvasColor: Int,
    ink: Int,
    sans: Typeface,
    medium: Typeface,
    mono: Typeface,
    chartWidth: Float,
    density: Float,
    model: ChartModel?,
    zones: ZoneSet?,
    chartColors: HrChartColors,
    renderer: HrChartRenderer,
) {
    // Paints the whole page in the paper color before any text is drawn.
    canvas.drawColor(canvasColor)

    val titlePaint = textPaint(medium, PDF_TITLE_SIZE, ink)
    val bodyPaint = textPaint(sans, PDF_BODY_SIZE, ink)
    val sectionPaint = textPaint(medium, PDF_SECTION_SIZE, ink)
    val stepPaint = textPaint(mono, PDF_STEP_SIZE, ink)

    // y is the top of the current block. Every branch below advances it by exactly the height that
    // pagination reserved for that block kind.
    var y = PDF_MARGIN_TOP
    for (block in page.blocks) {
        when (block) {
            is PdfBlock.Title -> {
                canvas.drawText(block.text, PDF_MARGIN_X, baseline(titlePaint, y, measure.titleStep), titlePaint)
                y += measure.titleStep
            }
            is PdfBlock.Body -> {
                canvas.drawText(block.text, PDF_MARGIN_X, baseline(bodyPaint, y, measure.bodyStep), bodyPaint)
                y += measure.bodyStep
            }
            is PdfBlock.Section -> {
                canvas.drawText(block.text, PDF_MARGIN_X, baseline(sectionPaint, y, measure.sectionStep), sectionPaint)
                y += measure.sectionStep
            }
            // With no samples, the chart's height is still skipped, leaving blank space, so the
            // positions of later blocks match the pagination.
            PdfBlock.Chart -> {
                if (model != null) {
                    // Translating lets the renderer draw from its own origin. Restoring removes
                    // the offset before the next block is drawn.
                    canvas.save()
                    canvas.translate(PDF_MARGIN_X, y)
                    // The `density` argument receives the chart's width scale, so the 10-unit
                    // label size grows with the chart, like the rest of its layout.
                    renderer.draw(
                        canvas, model, zones,
                        columnCount = HrChartRenderer.columnCount(chartWidth),
                        widthPx = chartWidth,
                        heightPx = measure.chartHeight,
                        density = density,
                        labelSizePx = density * 10f,
                        colors = chartColors,
                        typeface = mono,
                    )
                    canvas.restore()
                }
                y += measure.chartHeight
            }
            is PdfBlock.Step -> {
                drawStep(canvas, block.row, y, measure.stepRow, stepPaint)
                y += measure.stepRow
            }
        }
    }
}

/**
 * Columns: start time at the left margin, duration at x 100, label at x 164, and the target
 * right-aligned to end at x 559.
 */
private fun drawStep(canvas: Canvas, row: PdfStepRow, top: Float, height: Float, paint: Paint) {
    val baseline = baseline(paint, top, height)
    paint.textAlign = Paint.Align.LEFT
    canvas.drawText(row.start, PDF_MARGIN_X, baseline, paint)
    canvas.drawText(row.duration, 100f, baseline, paint)
    paint.textAlign = Paint.Align.RIGHT
    canvas.drawText(row.target, 559f, baseline, paint)
    val targetWidth = paint.measureText(row.target)
    // The same paint is reused for every step row on the page. Leaving it right-aligned would
    // misplace the next row's start time.
    paint.textAlign = Paint.Align.LEFT

    // Clip the label so a long label can never run into the right-aligned target.
    canvas.save()
    // The clip ends 8 units before the target text. For example, a target 60 wide gives a right
    // edge of 559 − 60 − 8 = 491. A target wider than 387 pushes the edge left of 164, and then
    // the label draws nothing.
    canvas.clipRect(164f, top, 559f - targetWidth - 8f, top + height)
    canvas.drawText(row.label, 164f, baseline, paint)
    canvas.restore()
}

private fun textPaint(typeface: Typeface, sizePx: Float, color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    this.typeface = typeface
    textSize = sizePx
    this.color = color
    // Tabular figures give all digits the same width, so times and numbers line up from row to
    // row.
    fontFeatureSettings = "tnum"
}

/**
 * Centers the text's ink box inside the band from top to top + height. Ascent is negative and
 * descent positive. For example, with top 100, height 20, ascent −10 and descent 3, the result is
 * 100 + 10 + 3.5 = 113.5.
 */
private fun baseline(paint: Paint, top: Float, height: Float): Float {
    val metrics = paint.fontMetrics
    return top + height / 2f - (metrics.ascent + metrics.descent) / 2f
}
