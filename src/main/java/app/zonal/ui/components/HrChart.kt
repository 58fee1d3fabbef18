package app.zonal.ui.components

import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.res.ResourcesCompat
import app.zonal.R
import app.zonal.chart.ChartEvent
import app.zonal.chart.ChartSample
import app.zonal.chart.HrChartColors
import app.zonal.chart.HrChartRenderer
import app.zonal.chart.chartModel
import app.zonal.ui.theme.ZonalTheme
import app.zonal.zones.ZoneSet

/**
 * The session heart-rate chart, themed via [ZonalTheme].
 *
 * The rendering pass lives in [HrChartRenderer]; this composable owns only the
 * Compose plumbing: token resolution, showing the no-heart-rate empty state
 * when a completed session has no samples, measuring the width, sizing a
 * `Canvas` to the width-derived height, resolving the mono type face,
 * presenting a content description to assistive technology, and rendering
 * either the live axis labels or the legend below the canvas.
 */
@Composable
fun HrChart(
    samples: List<ChartSample>,
    zones: ZoneSet?,
    events: List<ChartEvent>,
    activeDurationMs: Long,
    modifier: Modifier = Modifier,
    live: Boolean = false,
    targetZone: Int? = null,
) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing

    // The empty state applies only to completed sessions. A live chart is still drawn with no
    // samples, because none may have arrived yet.
    if (!live && samples.isEmpty()) {
        Text(
            text = stringResource(R.string.chart_no_heart_rate),
            color = colors.inkMuted,
            style = type.body,
            modifier = modifier.padding(horizontal = spacing.space1),
        )
        // The caller's modifier goes on the text here, so the empty state keeps the same placement
        // as the chart.
        return
    }

    val completedDescription = stringResource(R.string.chart_description)
    val context = LocalContext.current
    val density = LocalDensity.current
    // The monospaced face comes from the bundled geist_mono resource, cached
    // per context; Android's generic monospace is the fallback.
    val typeface = remember(context) {
        // getFont can return null, which is why the monospace fallback exists.
        ResourcesCompat.getFont(context, R.font.geist_mono_regular) ?: Typeface.MONOSPACE
    }
    // The native canvas takes pixel sizes, so 10 sp is converted once here and still follows the
    // user's font scale.
    val textSizePx = with(density) { 10.sp.toPx() }
    // Resolve every colour token to ARGB once per recomposition.
    val chartColors = HrChartColors(
        colors.ink.toArgb(),
        colors.inkFaint.toArgb(),
        colors.lineStrong.toArgb(),
        colors.z1Soft.toArgb(), colors.z2Soft.toArgb(), colors.z3Soft.toArgb(),
        colors.z4Soft.toArgb(), colors.z5Soft.toArgb(),
        colors.surface.toArgb(),
        colors.inkMuted.toArgb(),
        colors.z1.toArgb(), colors.z2.toArgb(), colors.z3.toArgb(),
        colors.z4.toArgb(), colors.z5.toArgb(),
    )
    // The renderer is remembered and reused across recompositions.
    val renderer = remember { HrChartRenderer() }
    // The live layout sits its axis labels closer to the canvas than the completed layout sits its
    // legend.
    val legendSpacing = if (live) spacing.space1 else spacing.space3

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(legendSpacing),
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val widthPx = constraints.maxWidth.toFloat()
            // Before a width is measured, nothing is drawn, so the column count and height are
            // never derived from a zero width.
            if (widthPx <= 0f) return@BoxWithConstraints

            // The bucket count follows the measured width; live mode uses its own count.
            val columns = if (live) {
                HrChartRenderer.liveColumnCount(widthPx)
            } else {
                HrChartRenderer.columnCount(widthPx)
            }
            // The aspect ratio is fixed per mode: 96:368 when live and 200:340 otherwise. For
            // example, a 340 px width gives a 200 px completed chart, while a 368 px width gives a
            // 96 px live strip.
            val heightPx = widthPx * (if (live) 96f else 200f) / (if (live) 368f else 340f)
            // The bucket model is rebuilt only when one of its inputs changes.
            val model = remember(
                samples,
                zones,
                events,
                columns,
                activeDurationMs,
                live,
                targetZone,
            ) {
                // Columns is among the keys, so a width change that alters the bucket count also
                // rebuilds the model.
                chartModel(samples, zones, events, columns, activeDurationMs, live, targetZone)
            }
            val contentDescription =
                if (live) stringResource(R.string.chart_live_description) else completedDescription
            Canvas(
                // `height` takes Dp while the renderer works in pixels, so the
                // pixel height is converted here.
                modifier = Modifier
                    .fillMaxWidth()
                    .height(with(density) { heightPx.toDp() })
                    .semantics { this.contentDescription = contentDescription },
            ) {
                // The renderer draws straight onto the platform canvas.
                renderer.draw(
                    drawContext.canvas.nativeCanvas,
                    model,
                    zones,
                    columns,
                    size.width,
                    size.height,
                    density.density,
                    textSizePx,
                    chartColors,
                    typeface,
                )
            }
        }
        // The live chart labels its time axis with start and now; the completed chart shows the
        // mark legend instead.
        if (live) LiveAxisLabels() else ChartLegend(modifier = Modifier.padding(horizontal = spacing.space1))
    }
}

@Composable
private fun LiveAxisLabels(modifier: Modifier = Modifier) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing
    // The label style drops to normal weight and zero letter spacing so the axis text reads as
    // plain annotation.
    val axisStyle = type.label.copy(fontWeight = FontWeight.Normal, letterSpacing = 0.sp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = spacing.space8),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(stringResource(R.string.chart_live_start), color = colors.inkFaint, style = axisStyle)
        Text(stringResource(R.string.chart_live_now), color = colors.inkFaint, style = axisStyle)
    }
}

/** The legend explaining the work-start and signal-lost marks. */
@Composable
private fun ChartLegend(modifier: Modifier = Modifier) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing
    val legendStyle = type.label.copy(fontWeight = FontWeight.Normal, letterSpacing = 0.sp)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing.space4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // "work starts" — a dashed tick, the work-start annotation.
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.space1),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StepSwatch()
            Text(stringResource(R.string.chart_work_starts), color = colors.inkFaint, style = legendStyle)
        }
        // "signal lost" — a broken line.
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.space1),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GapSwatch()
            Text(stringResource(R.string.chart_signal_lost), color = colors.inkFaint, style = legendStyle)
        }
    }
}

/** The dashed vertical rule the work-start annotation draws. */
@Composable
private fun StepSwatch() {
    val ruleColor = ZonalTheme.colors.lineStrong.copy(alpha = 0.7f)
    Canvas(modifier = Modifier.size(width = 10.dp, height = 14.dp)) {
        drawLine(
            color = ruleColor,
            start = Offset(size.width / 2f, 1.dp.toPx()),
            end = Offset(size.width / 2f, size.height - 1.dp.toPx()),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(1.dp.toPx(), 3.dp.toPx())),
        )
    }
}

/** The broken line the signal-lost gap draws. */
@Composable
private fun GapSwatch() {
    val ink = ZonalTheme.colors.ink
    Canvas(modifier = Modifier.size(width = 18.dp, height = 14.dp)) {
        val y = size.height / 2f
        val stroke = 2.dp.toPx()
        // The two segments leave a 6 dp break between x = 6 dp and x = 12 dp, which is the
        // lost-signal gap.
        drawLine(ink, Offset(1.dp.toPx(), y), Offset(6.dp.toPx(), y), stroke)
        drawLine(ink, Offset(12.dp.toPx(), y), Offset(size.width - 1.dp.toPx(), y), stroke)
    }
}
