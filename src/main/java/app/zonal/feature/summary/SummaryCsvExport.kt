package app.zonal.feature.summary

import android.content.Context
import app.zonal.export.shareCsv
import app.zonal.export.writeCsvExport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the summary's CSV export and shares it. The write runs on the IO
 * dispatcher; the share runs on the caller's context.
 */
internal suspend fun SummaryViewModel.exportCsv(
    context: Context,
) {
    // A null export means there is nothing to write, so the function returns without creating or
    // sharing a file.
    val csv = csvExport() ?: return
    val uri =
        withContext(Dispatchers.IO) {
            writeCsvExport(context.applicationContext, csv.fileName, csv.text)
        }
    shareCsv(context, uri)
}
