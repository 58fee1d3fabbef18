package app.zonal.feature.summary

import android.content.Context
import app.zonal.export.PdfExporter
import app.zonal.export.pdfFileName
import app.zonal.export.sharePdf
import app.zonal.export.writePdfExport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the summary's PDF report and shares it. The PDF render and the write run
 * on the IO dispatcher; the share runs on the caller's context.
 */
internal suspend fun SummaryViewModel.exportPdf(
    context: Context,
) {
    // With no PDF source, nothing is rendered, written or shared.
    val source = pdfSource() ?: return
    val uri =
        withContext(Dispatchers.IO) {
            // Rendering and writing share one IO block, so the bytes are never handed back to the
            // caller's context.
            val bytes = PdfExporter.bytes(context.applicationContext, source)
            writePdfExport(context.applicationContext, pdfFileName(source.startWallMs, source.timeZoneId), bytes)
        }
    sharePdf(context, uri)
}
