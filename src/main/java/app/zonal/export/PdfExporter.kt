package app.zonal.export

import android.content.Context
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.res.ResourcesCompat
import app.zonal.R
import app.zonal.chart.HrChartColors
import app.zonal.chart.HrChartRenderer
import app.zonal.chart.chartModel
import app.zonal.ui.theme.lightZonalColors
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
        // Labels are resolved once here, so the layout step below needs no Context.
        val labels = context.labels()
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
                hasSamples = source.samples.isNotEmpty(),
                labels = labels,
            )
        // The same measure goes to paginate and drawPage, so the computed page breaks match what
        // is drawn.
        val measure = standardPdfMeasure(pdfChartHeight(340f, 200f))
        // All pagination finishes before any PdfDocument page is opened.
        val pages = paginate(pdfBlocks(input), measure)

        val light = lightZonalColors // the report is always light-themed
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
        // Missing font resources fall back to platform faces. Medium falls back to whichever sans
        // was resolved.
        val sans: Typeface = ResourcesCompat.getFont(context, R.font.geist_regular) ?: Typeface.SANS_SERIF
        val medium: Typeface = ResourcesCompat.getFont(context, R.font.geist_medium) ?: sans
        val mono: Typeface = ResourcesCompat.getFont(context, R.font.geist_mono_regular) ?: Typeface.MONOSPACE
        val contentWidth = pdfContentWidth()

        // The chart is laid out at 340 wide; scale it to the page content width.
        val scale = contentWidth / 340f
        // With no samples the model is null. The column count uses the real content width, not the
        // 340 layout width.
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
        // One renderer is reused for every page.
        val chartRenderer = HrChartRenderer()
        val document = PdfDocument()
        try {
            pages.forEachIndexed { index, page ->
                val info = PdfDocument.PageInfo.Builder(595, 842, index + 1).create()
                // PdfDocument allows one open page at a time, so each page is finished before the
                // next starts.
                val pdfPage = document.startPage(info)
                pdfPage.canvas.drawPage(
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
                document.finishPage(pdfPage)
            }
            val stream = ByteArrayOutputStream()
            // This runs only after every page is finished. The bytes are copied out before close.
            document.writeTo(stream)
            return stream.toByteArray()
        } finally {
            // The native document is released even when drawing or writing throws.
            document.close()
        }
    }
}
