package app.zonal.export

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface

import app.zonal.R
import app.zonal.chart.ChartModel
import app.zonal.chart.HrChartColors
import app.zonal.chart.HrChartRenderer
import app.zonal.zones.ZoneSet

internal fun labels(context: Context): PdfLabels = PdfLabels(
    justRecord = context.getString(R.string.action_just_record),
    demo = context.getString(R.string.label_demo),
    walking = context.getString(R.string.exercise_walking),
    running = context.getString(R.string.exercise_running),
    elliptical = context.getString(R.string.exercise_elliptical),
    activeUnit = context.getString(R.string.unit_active),
    totalPrefix = context.getString(R.string.summary_total, "").trim(),
    avgLabel = context.getString(R.string.label_avg_hr),
    maxLabel = context.getString(R.string.label_max_hr),
    minLabel = context.getString(R.string.label_min_hr),
    bpmUnit = context.getString(R.string.unit_bpm),
    unavailable = context.getString(R.string.heart_rate_unavailable),
    zonesHeading = context.getString(R.string.label_time_in_zones),
    zoneNames = listOf(
        context.getString(R.string.zone_name_1), context.getString(R.string.zone_name_2),
        context.getString(R.string.zone_name_3), context.getString(R.string.zone_name_4),
        context.getString(R.string.zone_name_5),
    ),
    noZones = context.getString(R.string.summary_no_zones),
    heartRateHeading = context.getString(R.string.summary_heart_rate),
    noHeartRateChart = context.getString(R.string.chart_no_heart_rate),
    stepsHeading = context.getString(R.string.pdf_steps),
    noHeartRateStep = context.getString(R.string.heart_rate_unavailable),
)

/** Draw one composed page onto [canvas]. */
internal fun drawPage(
    canvas: Canvas,
    page: PdfPage,
    m: PdfMeasure,
    canvasColor: Int,
    ink: Int,
    sans: Typeface,
    medium: Typeface,
    mono: Typeface,
    chartWidth: Float,
    density: Float,
    model: ChartModel?,
    zones: ZoneSet,
    chartColors: HrChartColors,
    renderer: HrChartRenderer,
) {
    canvas.drawColor(canvasColor)

    val titlePaint = textPaint(medium, 20f, ink)
    val bodyPaint = textPaint(sans, 12f, ink)
    val sectionPaint = textPaint(medium, 14f, ink)
    val stepPaint = textPaint(mono, 11f, ink)

    var y = 40f
    for (block in page.blocks) {
        when (block) {
            is PdfBlock.Title -> {
                canvas.drawText(block.text, 36f, baseline(titlePaint, y, m.titleStep), titlePaint)
                y += m.titleStep
            }
            is PdfBlock.Body -> {
                canvas.drawText(block.text, 36f, baseline(bodyPaint, y, m.bodyStep), bodyPaint)
                y += m.bodyStep
            }
            is PdfBlock.Section -> {
                canvas.drawText(block.text, 36f, baseline(sectionPaint, y, m.sectionStep), sectionPaint)
                y += m.sectionStep
            }
            PdfBlock.Chart -> {
                if (model != null) {
                    canvas.save()
                    canvas.translate(36f, y)
                    renderer.draw(
                        canvas, model, zones,
                        columns = HrChartRenderer.columnCount(chartWidth),
                        widthPx = chartWidth,
                        heightPx = m.chartHeight,
                        density = density,
                        textPx = density * 10f,
                        colors = chartColors,
                        tnumTypeface = mono,
                    )
                    // Undoes the translate so the blocks after the chart draw in page coordinates.
                    canvas.restore()
                }
                // Advances even when there is no model, so the later blocks keep the positions the
                // page was composed with.
                y += m.chartHeight
            }
            is PdfBlock.Step -> {
                drawStep(canvas, block.row, y, m.stepRow, stepPaint)
                y += m.stepRow
            }
        }
    }
}

private fun drawStep(canvas: Canvas, row: PdfStepRow, top: Float, height: Float, paint: Paint) {
    val baseline = baseline(paint, top, height)
    // The paint is shared across rows, so the alignment is set on every call rather than carried
    // over from the previous row.
    paint.textAlign = Paint.Align.LEFT
    canvas.drawText(row.start, 36f, baseline, paint)
    canvas.drawText(row.duration, 100f, baseline, paint)
    paint.textAlign = Paint.Align.RIGHT
    canvas.drawText(row.target, 559f, baseline, paint)
    val targetWidth = paint.measureText(row.target)
    paint.textAlign = Paint.Align.LEFT

    // Clip the label so a long label can never run into the right-aligned target.
    canvas.save()
    // The right edge sits 8 px left of the target's start, since the target ends at 559. A target
    // wider than about 387 px leaves no room, and the label is not drawn.
    canvas.clipRect(164f, top, 559f - targetWidth - 8f, top + height)
    canvas.drawText(row.label, 164f, baseline, paint)
    canvas.restore()
}

private fun textPaint(typeface: Typeface, sizePx: Float, color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    this.typeface = typeface
    textSize = sizePx
    this.color = color
    // Tabular figures give every digit the same width, so times and numbers line up down the
    // columns.
    fontFeatureSettings = "tnum"
}

/**
 * Centres the text's ink box vertically in the row: ascent is negative, so with top 40, height 20,
 * ascent -10 and descent 3 the baseline is 40 + 10 + 3.5 = 53.5.
 */
private fun baseline(paint: Paint, top: Float, height: Float): Float {
    val metrics = paint.fontMetrics
    return top + height / 2f - (metrics.ascent + metrics.descent) / 2f
}
