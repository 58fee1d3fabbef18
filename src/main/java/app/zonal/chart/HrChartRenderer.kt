package app.zonal.chart

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface

import app.zonal.zones.ZoneSet

/**
 * Draws a [ChartModel] onto a plain android canvas.
 *   - Static charts use a fixed 340×200 design space mapped onto the requested pixel
 *     size (scale = w/340), so font and line sizes stay legible at any resolution.
 *   - Live charts use a 368×96 design space with a left label gutter (see [drawLive]).
 *   - Zone bands, step markers and the series are drawn inside the plot clip; axis
 *     labels are drawn after it, outside the plot area.
 *   - The model's pre-aggregated columns become min–max strokes (via [drawSegment]);
 *     the renderer never aggregates anything itself.
 */
class HrChartRenderer {

    /**
     * Draw [model] into the rect (0,0)-(widthPx,heightPx) of [canvas].
     * @param zones zone band edges, or null when no profile is set (no bands).
     * @param columnCount pixel-aware aggregation width for this export resolution.
     */
    fun draw(
        canvas: Canvas,
        model: ChartModel,
        zones: ZoneSet?,
        columnCount: Int,
        widthPx: Float,
        heightPx: Float,
        density: Float,
        labelSizePx: Float,
        colors: HrChartColors,
        typeface: Typeface,
    ) {
        // A model without a y range draws nothing at all, not even labels.
        val yMin = model.yMin ?: return
        val yMax = model.yMax ?: return
        // Requiring yMax > yMin keeps the divisor in Plot.y nonzero. An empty canvas size also
        // draws nothing.
        if (widthPx <= 0f || heightPx <= 0f || yMax <= yMin) return

        // The live path re-reads yMin and yMax itself, but the checks above have already passed by
        // the time it runs.
        if (model.live) {
            drawLive(canvas, model, columnCount, widthPx, heightPx, density, labelSizePx, colors, typeface)
            return
        }

        // Width and height are scaled separately, so the design space can stretch. For example,
        // 680×300 px gives scale 2 and vScale 1.5, so the plot spans x 60..668 and y 12..264.
        val scale = widthPx / ASPECT_WIDTH
        val vScale = heightPx / ASPECT_HEIGHT

        val plot = Plot(
            left = PLOT_LEFT * scale,
            top = PLOT_TOP * vScale,
            right = PLOT_RIGHT * scale,
            bottom = PLOT_BOTTOM * vScale,
            yMin = yMin,
            yMax = yMax,
            spanMs = model.spanMs,
            columnCount = columnCount.coerceAtLeast(1),
        )

        val bandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = density
            color = colors.lineStrong
            // The alpha is set after the color because setting a color also replaces the alpha.
            alpha = STEP_ALPHA
            pathEffect = DashPathEffect(
                floatArrayOf(density, STEP_GAP_DP * density), 0f,
            )
        }
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = LINE_DP * density
            color = colors.ink
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = colors.ink
        }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colors.inkFaint
            textSize = labelSizePx
            this.typeface = typeface
            // Tabular lining digits: every bpm label shares one advance, so the right
            // edge stays flush as values change.
            fontFeatureSettings = "tnum"
        }

        // — plot area, clipped: zone bands, step lines, the series. Band rects are clamped
        // to the plot so they never poke into the label gutter.
        canvas.save()
        // The clip is undone by the restore below, so the labels drawn after it are not cut off.
        canvas.clipRect(plot.left, plot.top, plot.right, plot.bottom)
        if (zones != null) drawBands(canvas, plot, zones, colors, bandPaint)
        // Step markers above the zone bands, below the series, as faint dashed hairlines.
        // With a known span, markers outside it are skipped.
        for (marker in model.stepMarkersMs) {
            val stepElapsedMs = marker
            // When spanMs is 0 or less, no marker is skipped, and Plot.x puts every marker at the
            // left edge.
            if (model.spanMs > 0 && (stepElapsedMs < 0 || stepElapsedMs > model.spanMs)) continue
            val x = plot.x(stepElapsedMs)
            canvas.drawLine(x, plot.top, x, plot.bottom, guidePaint)
        }
        // The series: each segment is drawn on its own, so gaps between segments stay
        // gaps. A one-sample segment draws a dot.
        for (segment in model.segments) {
            drawSegment(canvas, plot, segment, strokePaint, dotPaint, DOT_RADIUS_DP * density)
        }
        canvas.restore()

        drawLabels(canvas, plot, model, textPaint, scale, heightPx)
    }

    private fun drawBands(
        canvas: Canvas,
        plot: Plot,
        zones: ZoneSet,
        colors: HrChartColors,
        paint: Paint,
    ) {
        // Bottom-up: Z1 up to Z5.
        val bands = listOf(
            zones.z1Low to zones.z2Low to colors.z1Soft,
            zones.z2Low to zones.z3Low to colors.z2Soft,
            zones.z3Low to zones.z4Low to colors.z3Soft,
            zones.z4Low to zones.z5Low to colors.z4Soft,
            zones.z5Low to zones.z5High to colors.z5Soft,
        )
        for ((edges, color) in bands) {
            val (lo, hi) = edges
            val top = plot.y(hi).coerceIn(plot.top, plot.bottom)
            val bottom = plot.y(lo).coerceIn(plot.top, plot.bottom)
            // When both edges clamp to the same plot edge, the height is 0 and the band is
            // skipped.
            if (bottom - top < 1f) continue // zone entirely off the axis range
            paint.color = color
            canvas.drawRect(plot.left, top, plot.right, bottom, paint)
        }
    }

    /**
     * One contiguous segment as min–max strokes. A single-sample segment, or a single
     * flat column (min == max), is drawn as a dot; a single column with a range as one
     * vertical stroke; several columns as one connected path.
     */
    private fun drawSegment(
        canvas: Canvas,
        plot: Plot,
        segment: ChartSegment,
        linePaint: Paint,
        dotPaint: Paint,
        dotRadius: Float,
    ) {
        val samples = segment.samples
        // A lone sample is placed by its own time and bpm, not by its aggregation column.
        if (samples.size == 1) {
            val only = samples[0]
            canvas.drawCircle(
                plot.x(only.elapsedMs),
                plot.y(only.bpm),
                dotRadius,
                dotPaint,
            )
            return
        }
        val columns = segment.columns
        if (columns.isEmpty()) return
        if (columns.size == 1) {
            // Everything landed in one pixel column — a single min–max stroke at its x.
            val only = columns[0]
            // This is the column center, e.g. index 0 of 304 columns over a 304 px width sits at
            // left + 0.5.
            val x = plot.columnX(only.index)
            if (only.minBpm == only.maxBpm) {
                canvas.drawCircle(x, plot.y(only.minBpm), dotRadius, dotPaint)
            } else {
                canvas.drawLine(x, plot.y(only.maxBpm), x, plot.y(only.minBpm), linePaint)
            }
            return
        }
        // Connected line: to each column's maximum, then down to its minimum, so
        // adjacent columns join.
        val path = Path()
        for ((i, column) in columns.withIndex()) {
            val x = plot.columnX(column.index)
            val yMax = plot.y(column.maxBpm)
            val yMin = plot.y(column.minBpm)
            // Each lineTo to a column's maximum starts from the previous column's minimum (or its
            // level, if flat). That link is what joins adjacent columns.
            if (i == 0) path.moveTo(x, yMax) else path.lineTo(x, yMax)
            // A flat column (min == max) doesn't detour down and back — one level.
            if (column.minBpm != column.maxBpm) path.lineTo(x, yMin)
        }
        // The round cap and join on linePaint soften the sharp max/min turns.
        canvas.drawPath(path, linePaint)
    }

    private fun drawLabels(
        canvas: Canvas,
        plot: Plot,
        model: ChartModel,
        textPaint: Paint,
        scale: Float,
        heightPx: Float,
    ) {
        // Y labels, right-aligned, vertically centered on their gridline; labels off the plot are skipped.
        textPaint.textAlign = Paint.Align.RIGHT
        val yLabelRight = LABEL_X * scale
        for (label in model.yLabels) {
            val y = plot.y(label)
            if (y < plot.top || y > plot.bottom) continue
            canvas.drawText(label.toString(), yLabelRight, baseline(textPaint, y), textPaint)
        }
        // X labels along the bottom: the first left-aligned to the plot's left edge, one at
        // the right edge right-aligned to it, the rest centered on their position.
        val xLabelBaseline = X_LABEL_Y * heightPx / ASPECT_HEIGHT
        for ((i, tick) in model.xLabels.withIndex()) {
            val x = plot.x(tick.elapsedMs)
            val text = tick.minutes.toString()
            // The 1 px tolerance absorbs float error when a tick lands on the span end.
            val nearEnd = kotlin.math.abs(x - plot.right) <= 1f
            // The first label is checked before nearEnd, so a lone tick at the right edge is still
            // left-aligned at plot.left.
            when {
                i == 0 -> {
                    // Every branch sets textAlign, because the paint is shared across labels and
                    // keeps the previous setting.
                    textPaint.textAlign = Paint.Align.LEFT
                    canvas.drawText(text, plot.left, xLabelBaseline, textPaint)
                }
                nearEnd -> {
                    textPaint.textAlign = Paint.Align.RIGHT
                    canvas.drawText(text, plot.right, xLabelBaseline, textPaint)
                }
                else -> {
                    textPaint.textAlign = Paint.Align.CENTER
                    canvas.drawText(text, x, xLabelBaseline, textPaint)
                }
            }
        }
    }

    /** The live variant: guides, the zone band, the series, a "now" dot and bpm labels. */
    private fun drawLive(
        canvas: Canvas,
        model: ChartModel,
        columnCount: Int,
        widthPx: Float,
        heightPx: Float,
        density: Float,
        labelSizePx: Float,
        colors: HrChartColors,
        typeface: Typeface,
    ) {
        val yMin = model.yMin ?: return
        val yMax = model.yMax ?: return
        // Plot rect in the 368-wide live design space: left label gutter, the
        // series fills the rest.
        val plot = Plot(
            left = liveX(LIVE_PLOT_LEFT, widthPx),
            top = liveY(LIVE_PLOT_TOP, heightPx),
            right = liveX(LIVE_PLOT_RIGHT, widthPx),
            bottom = liveY(LIVE_PLOT_BOTTOM, heightPx),
            yMin = yMin,
            yMax = yMax,
            spanMs = model.spanMs,
            columnCount = columnCount.coerceAtLeast(1),
        )

        val bandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = density
            color = colors.lineStrong
            alpha = LIVE_GUIDE_ALPHA
            pathEffect = DashPathEffect(
                floatArrayOf(density, LIVE_GUIDE_GAP_DP * density), 0f,
            )
        }
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = LIVE_LINE_DP * density
            color = colors.ink
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = colors.ink
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colors.inkFaint
            textSize = labelSizePx
            this.typeface = typeface
            fontFeatureSettings = "tnum"
            textAlign = Paint.Align.RIGHT
        }

        canvas.save()
        canvas.clipRect(plot.left, plot.top, plot.right, plot.bottom)
        // Faint dashed guides at the model's guide values.
        for (guide in model.guideBpms) {
            // Guides are horizontal lines at the plot's full width, inside the clip.
            val y = plot.y(guide)
            if (y < plot.top || y > plot.bottom) continue
            canvas.drawLine(plot.left, y, plot.right, y, guidePaint)
        }
        // The zone band BEHIND the line, only when low, high and zone are all known.
        // Clamped to the plot like every band here.
        val zLo = model.bandLowBpm
        val zHi = model.bandHighBpm
        val zone = model.bandZone
        // Equal or inverted edges draw no band.
        if (zLo != null && zHi != null && zone != null && zHi > zLo) {
            val top = plot.y(zHi).coerceIn(plot.top, plot.bottom)
            val bottom = plot.y(zLo).coerceIn(plot.top, plot.bottom)
            if (bottom - top >= 1f) {
                bandPaint.color = zoneColor(colors, zone)
                // The alpha must follow the color assignment, which would otherwise reset it to
                // the zone color's own alpha.
                bandPaint.alpha = LIVE_BAND_ALPHA
                canvas.drawRect(plot.left, top, plot.right, bottom, bandPaint)
            }
        }
        for (segment in model.segments) {
            drawSegment(canvas, plot, segment, strokePaint, dotPaint, DOT_RADIUS_DP * density)
        }
        canvas.restore()

        // "Now": the newest sample as a ringed dot, drawn outside the clip.
        model.segments.lastOrNull()?.samples?.lastOrNull()?.let { last ->
            val x = plot.x(last.elapsedMs)
            val y = plot.y(last.bpm)
            val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = LIVE_NOW_STROKE_DP * density
                color = colors.surface
            }
            val radius = LIVE_NOW_RADIUS_DP * density
            // The ring is stroked on the same radius as the fill, so half its width overlaps the
            // dot's edge in the surface color.
            canvas.drawCircle(x, y, radius, dotPaint)
            canvas.drawCircle(x, y, radius, ring)
        }
        // BPM labels on the left gutter; the band's two edges get the brighter color.
        for (label in model.yLabels) {
            val y = plot.y(label)
            if (y < plot.top || y > plot.bottom) continue
            // The color is reassigned for every label, so a brighter edge label does not carry
            // over to the next one.
            labelPaint.color =
                if (label == zLo || label == zHi) colors.inkMuted else colors.inkFaint
            canvas.drawText(label.toString(), liveX(LIVE_LABEL_X, widthPx), baseline(labelPaint, y), labelPaint)
        }
    }

    /** Solid color of a 1-based zone; anything other than 1–4 maps to Z5. */
    private fun zoneColor(colors: HrChartColors, zone: Int): Int = when (zone) {
        1 -> colors.z1
        2 -> colors.z2
        3 -> colors.z3
        4 -> colors.z4
        else -> colors.z5
    }

    /** Live design-space x (origin at [LIVE_ORIGIN_X]) → canvas px. */
    private fun liveX(designX: Float, widthPx: Float): Float =
        (designX - LIVE_ORIGIN_X) / LIVE_ASPECT_WIDTH * widthPx

    /** Design-space y (0..96) → canvas px. */
    private fun liveY(designY: Float, heightPx: Float): Float =
        designY / LIVE_ASPECT_HEIGHT * heightPx

    /** Text baseline that centers a label of [paint] vertically on [y]. */
    private fun baseline(paint: Paint, y: Float): Float {
        val metrics = paint.fontMetrics
        // The ascent is negative, so this shifts the baseline down by half the glyph height. For
        // example, ascent -10 and descent 3 give y + 3.5.
        return y - (metrics.ascent + metrics.descent) / 2f
    }

    /** The plot-area geometry in canvas pixels, with value↔pixel mapping. */
    private class Plot(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
        val yMin: Int,
        val yMax: Int,
        val spanMs: Long,
        val columnCount: Int,
    ) {
        val width = right - left

        fun x(elapsedMs: Long): Float {
            // With no known span, every x collapses to the left edge.
            if (spanMs <= 0) return left
            // Times outside 0..spanMs are pinned to the plot edges rather than drawn outside.
            val f = (elapsedMs.toFloat() / spanMs).coerceIn(0f, 1f)
            return left + f * width
        }

        fun y(bpm: Int): Float {
            // Out-of-range bpm values are pinned to top or bottom. The divisor is nonzero because
            // draw returns when yMax <= yMin.
            val f = ((bpm - yMin).toFloat() / (yMax - yMin)).coerceIn(0f, 1f)
            return bottom - f * (bottom - top)
        }

        /** Center pixel x of aggregation [index] across the known column count. */
        fun columnX(index: Int): Float {
            // A single column sits at the plot's horizontal center.
            if (columnCount <= 1) return left + width / 2f
            return left + (index + 0.5f) * width / columnCount
        }
    }

    companion object {
        /** The static export aspect; static geometry below is authored in this
         *  340×200 design space. */
        const val ASPECT_WIDTH = 340f
        const val ASPECT_HEIGHT = 200f

        // Static design-space geometry at 340×200, mapped onto whatever pixel size is drawn.
        private const val PLOT_LEFT = 30f
        private const val PLOT_RIGHT = 334f
        private const val PLOT_TOP = 8f
        private const val PLOT_BOTTOM = 176f
        private const val LABEL_X = 22f
        private const val X_LABEL_Y = 194f

        // Sizes in dp, multiplied by `density`.
        private const val LINE_DP = 2f
        private const val DOT_RADIUS_DP = 2.5f
        private const val STEP_GAP_DP = 3f
        private const val STEP_ALPHA = 178

        // The live chart's geometry in its 368×96 design space; sizes in dp,
        // multiplied by density.
        const val LIVE_ASPECT_WIDTH = 368f
        const val LIVE_ASPECT_HEIGHT = 96f
        private const val LIVE_PLOT_LEFT = 4f
        private const val LIVE_PLOT_RIGHT = 330f
        private const val LIVE_PLOT_TOP = 8f
        private const val LIVE_PLOT_BOTTOM = 88f
        /** Design-space x that maps to canvas x = 0, so the label gutter at negative
         *  design x stays inside the canvas. */
        private const val LIVE_ORIGIN_X = -28f
        private const val LIVE_LABEL_X = -6f
        private const val LIVE_LINE_DP = 1.75f
        private const val LIVE_NOW_RADIUS_DP = 4f
        private const val LIVE_NOW_STROKE_DP = 2f
        private const val LIVE_GUIDE_GAP_DP = 4f
        private const val LIVE_GUIDE_ALPHA = 140
        /** Alpha of the live zone band fill. */
        private const val LIVE_BAND_ALPHA = 41

        /** Static column count: the 304-wide plot of the 340 design space, scaled to
         *  [widthPx], at least 1. */
        fun columnCount(widthPx: Float): Int =
            (widthPx * 304f / ASPECT_WIDTH).toInt().coerceAtLeast(1)

        /** Live column count: the 326-wide plot of the 368 design space, scaled to
         *  [widthPx], at least 1. */
        fun liveColumnCount(widthPx: Float): Int =
            (widthPx * 326f / LIVE_ASPECT_WIDTH).toInt().coerceAtLeast(1)
    }
}
