/*
 * Turns export data into a file another app can open. The CSV and PDF writers both encode to bytes
 * and pass them to writeExport, which stores the file in the app cache and returns a FileProvider
 * content uri. The share functions then hand that uri to the system chooser with the matching MIME
 * type.
 */
package app.zonal.export

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** The manifest's FileProvider authority. */
private const val FILE_PROVIDER_AUTHORITY = "app.zonal.fileprovider"

/** Writes [text] as UTF-8 under the cache's exports/ folder and returns its content uri. */
fun writeCsvExport(context: Context, fileName: String, text: String): Uri =
    writeExport(context, fileName, text.toByteArray(Charsets.UTF_8))

/** Writes [bytes] under the cache's exports/ folder and returns its content uri. */
fun writePdfExport(context: Context, fileName: String, bytes: ByteArray): Uri =
    writeExport(context, fileName, bytes)

/** Offers the CSV at [uri] to the share sheet. */
fun shareCsv(context: Context, uri: Uri) = share(context, uri, "text/csv")

/** Offers the PDF at [uri] to the share sheet. */
fun sharePdf(context: Context, uri: Uri) = share(context, uri, "application/pdf")

// The folder is the one res/xml/file_paths.xml names, so FileProvider can serve the file. A file
// of the same name is overwritten.
private fun writeExport(context: Context, fileName: String, bytes: ByteArray): Uri {
    // mkdirs does no harm when the folder already exists, and its result is not checked.
    val folder = File(context.cacheDir, "exports").apply { mkdirs() }
    val file = File(folder, fileName)
    file.writeBytes(bytes)
    // getUriForFile throws IllegalArgumentException unless the file sits under a path the
    // provider's paths file lists.
    return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
}

private fun share(context: Context, uri: Uri, mimeType: String) {
    // The read grant travels with the uri, so the chosen app can open it through this app's
    // provider.
    val send = Intent(Intent.ACTION_SEND)
        .setType(mimeType)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, null))
}
