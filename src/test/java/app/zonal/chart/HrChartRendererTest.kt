/*
 * Draws a one-minute rising heart rate into a 340 × 200 bitmap with HrChartRenderer and checks
 * which zone band colours appear in it, once for the completed chart and once for the live chart
 * with target zone 2.
 */
package app.zonal.chart

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import app.zonal.zones.defaultZones
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HrChartRendererTest {
    @Test
    fun drawsTheZoneBands() {
        val zones = defaultZones(200)
        val samples = (0..60).map { ChartSample(it * 1_000L, 100 + it) }
        val colors = HrChartColors(INK, FAINT, FAINT, Z1, Z2, Z3, Z4, Z5)
        for (live in listOf(false, true)) {
            val model = chartModel(samples, zones, emptyList(), 100, 60_000, live = live, targetZone = 2)
            val bitmap = Bitmap.createBitmap(340, 200, Bitmap.Config.ARGB_8888)
            HrChartRenderer().draw(Canvas(bitmap), model, zones, 100, 340f, 200f, 2f, 10f, colors, Typeface.DEFAULT)
            // Only pixels exactly equal to 0 or to a zone colour are kept by the filter below, so
            // ink, faint lines and blended pixels do not affect the result.
            val pixels = IntArray(340 * 200).also { bitmap.getPixels(it, 0, 340, 0, 0, 340, 200) }.toSet()
            // The completed chart shades every zone; the live chart only the target zone's band.
            val expected = if (live) setOf(0, colors.z2) else setOf(0, Z1, Z2, Z3, Z4, Z5)
            assertEquals("live=$live", expected, pixels.filter { it in expected + listOf(Z1, Z2, Z3, Z4, Z5) }.toSet())
        }
    }

    /**
     * The zone colours are opaque and differ from each other and from INK and FAINT, so an exact
     * pixel match identifies one zone's fill.
     */
    private companion object {
        const val INK = 0xFF101010.toInt()
        const val FAINT = 0xFF808080.toInt()
        const val Z1 = 0xFF200000.toInt()
        const val Z2 = 0xFF002000.toInt()
        const val Z3 = 0xFF000020.toInt()
        const val Z4 = 0xFF202000.toInt()
        const val Z5 = 0xFF002020.toInt()
    }
}
