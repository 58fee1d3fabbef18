/*
 * Records each page's canvas as startPage returns it, then at writeTo reads the text drawn on
 * those canvases in page order.
 */
package app.zonal.stubs

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Static
import org.robolectric.util.reflector.Reflector.reflector
import java.io.OutputStream

/**
 * STAND-IN for Android's native PDF writer, for tests only. Robolectric ships no native PDF writer,
 * so PdfDocument's native half is replaced here: each page's canvas keeps Robolectric's record of
 * the text drawn on it, and writeTo writes a PDF header, one `% page N` marker per page, each drawn
 * text as a `(text) Tj` line, and `%%EOF`.
 */
@Implements(PdfDocument::class)
class ShadowTextPdfDocument {
    @RealObject
    private lateinit var document: PdfDocument
    private val canvases = mutableListOf<Canvas>()

    @Implementation
    protected fun nativeCreateDocument(): Long = 1L

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
        reflector(PdfDocumentReflector::class.java, document).startPage(info).also { canvases += it.canvas }

    @Implementation
    protected fun nativeFinishPage(nativeDocument: Long) = Unit

    @Implementation
    protected fun nativeClose(nativeDocument: Long) = Unit

    @Implementation
    protected fun nativeWriteTo(nativeDocument: Long, out: OutputStream, chunk: ByteArray) {
        val text = StringBuilder("%PDF-1.4\n")
        canvases.forEachIndexed { index, canvas ->
            text.append("% page ${index + 1}\n")
            val drawn = shadowOf(canvas)
            for (event in 0 until drawn.textHistoryCount) text.append("(${drawn.getDrawnTextEvent(event).text}) Tj\n")
        }
        out.write(text.append("%%EOF\n").toString().toByteArray())
    }

    companion object {
        /** Each page gets a canvas handle of its own from Robolectric's canvas natives, which the page frees when finished. */
        @JvmStatic
        @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
            reflector(CanvasReflector::class.java).nInitRaster(0L)
    }

    @ForType(Canvas::class)
    interface CanvasReflector {
        @Static
        fun nInitRaster(bitmapHandle: Long): Long
    }

    @ForType(PdfDocument::class)
    interface PdfDocumentReflector {
        @Direct
        fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page
    }
}
