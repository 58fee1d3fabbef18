/*
 * Builds a session's CSV text and PDF report bytes, writes each to a file exposed through the
 * app's FileProvider, and opens a share chooser for the resulting content URI, all on a
 * Robolectric activity with ShadowTextPdfDocument installed. The report is checked by searching
 * its text for drawn strings. Helpers build a PdfSource around the fixed start time, read a URI
 * back through the content resolver and inspect the chooser intent.
 */
package app.zonal.export

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import app.zonal.chart.ChartEvent
import app.zonal.chart.ChartEventType
import app.zonal.chart.ChartSample
import app.zonal.data.db.ExerciseType
import app.zonal.stats.ZoneSeconds
import app.zonal.stubs.ShadowTextPdfDocument
import app.zonal.zones.ZoneSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A finished session as a CSV file and as a PDF report, each handed to the share sheet. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowTextPdfDocument::class])
class ExportJobsTest {
    /**
     * A fully set-up activity supplies the context, the content resolver and the record of started
     * activities that assertShared reads.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val start = 1_710_057_930_000L // 2024-03-10T08:05:30Z, 09:05:30 in Berlin
    private val zones = ZoneSet(100, 120, 140, 160, 180, 200)

    @Before
    fun forgetEarlierTestsCacheFolders() {
        // FileProvider keeps each authority's roots in a static map, while every Robolectric test
        // has its own cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @Test
    fun `a recorded session exports as a CSV file behind a content uri and is shared as text-csv`() {
        // 95 is below zone 1's 100 and gets an empty zone; 130, 185 and 150 fall in zones 2, 5 and
        // 3.
        val samples = listOf(
            CsvSample(0, start, 95, 0),
            CsvSample(1250, start + 1250, 130, 0),
            CsvSample(2000, start + 2000, 185, 1),
            CsvSample(3049, start + 3049, 150, null),
        )
        // The second label holds a comma and quotes, so the CSV quotes it and doubles the inner
        // quotes; its null target zone is an empty field.
        val steps = listOf(CsvStep(0, "Warm up", 2), CsvStep(1, "Run, \"fast\"", null))
        // Joined as SummaryCsvExport joins them.
        val uri = writeCsvExport(
            activity.applicationContext,
            CsvExporter.fileName(start, "Europe/Berlin"),
            CsvExporter.text(7, "Europe/Berlin", zones, samples, steps),
        )
        shareCsv(activity, uri)

        // The file name comes from the start time in the session's own time zone.
        assertEquals("content://app.zonal.fileprovider/exports/zonal-2024-03-10-0905.csv", uri.toString())
        // The text opens with a byte-order mark and ends every row with CRLF; elapsed 1 250 ms
        // shows as 1.3 and 3 049 ms as 3.0, while wall-clock times drop their milliseconds.
        assertEquals(
            listOf(
                "\uFEFFsession_id,wall_clock_iso,elapsed_s,bpm,zone,step_index,step_label,target_zone",
                "7,2024-03-10T09:05:30+01:00,0.0,95,,0,Warm up,2",
                "7,2024-03-10T09:05:31+01:00,1.3,130,2,0,Warm up,2",
                "7,2024-03-10T09:05:32+01:00,2.0,185,5,1,\"Run, \"\"fast\"\"\",",
                "7,2024-03-10T09:05:33+01:00,3.0,150,3,,,",
                "",
            ),
            read(uri).split("\r\n"),
        )
        assertShared(uri, "text/csv")
    }

    @Test
    fun `a recorded session exports as a PDF report and is shared as application-pdf, and a second report follows it`() {
        // 120 samples 5 s apart cover ten minutes with bpm cycling from 110 to 169; 180 zone
        // seconds in zone 3 print as 03:00.
        val source = source(
            samples = (0 until 120).map { ChartSample(it * 5_000L, 110 + it % 60) },
            zoneSeconds = ZoneSeconds(60, 120, 180, 120, 60, 0, 0),
            steps = listOf(PdfStepInput("Warm up", 300_000, 2), PdfStepInput("Intervals", 300_000, 4)),
        )
        // Joined as SummaryPdfExport joins them.
        val uri = writePdfExport(
            activity.applicationContext,
            pdfFileName(source.startWallMs, source.timeZoneId),
            PdfExporter.bytes(activity.applicationContext, source),
        )
        sharePdf(activity, uri)

        assertEquals("content://app.zonal.fileprovider/exports/zonal-2024-03-10-0905.pdf", uri.toString())
        val pdf = read(uri)
        assertTrue(pdf.startsWith("%PDF-"))
        // Exactly one '% page ' marker is expected, so the report fits on a single page.
        assertEquals(1, Regex("% page ").findAll(pdf).count())
        for (text in listOf(
            "Tempo run · Demo", "Running", "10:00 active", "Avg 140 bpm", "Time in zones",
            "Z3 Tempo 03:00", "Heart rate", "Steps", "05:00", "Intervals", "Z4 Threshold",
        )) {
            // Drawn strings appear as PDF show-text operators, '(text) Tj'.
            assertTrue(text, pdf.contains("($text) Tj"))
        }
        assertFalse(pdf.contains("(No heart rate was recorded.) Tj"))
        assertShared(uri, "application/pdf")

        // A second report in the same run, for a session without samples: no chart or zones.
        val empty = String(PdfExporter.bytes(activity, source(emptyList(), null, emptyList())))
        assertEquals(1, Regex("% page ").findAll(empty).count())
        // A null average prints as 'Avg —', and the empty sections print placeholders instead.
        for (text in listOf("No time in zones was recorded for this workout.", "Heart rate", "No heart rate was recorded.", "Avg —")) {
            assertTrue(text, empty.contains("($text) Tj"))
        }
        assertFalse(empty.contains("(Time in zones) Tj"))
        assertFalse(empty.contains("(Steps) Tj"))
    }

    @Test
    fun `a session without samples exports a header-only CSV`() {
        // With no samples the output is the byte-order mark, the header and one CRLF.
        assertEquals("\uFEFF$HEADER\r\n", CsvExporter.text(7, "UTC", zones, emptyList(), emptyList()))
    }

    /**
     * The average is fixed at 140 when samples exist and null otherwise; max and min come from the
     * samples, and one step marker sits at 300 000 ms.
     */
    private fun source(samples: List<ChartSample>, zoneSeconds: ZoneSeconds?, steps: List<PdfStepInput>) = PdfSource(
        planName = "Tempo run",
        demo = true,
        exerciseType = ExerciseType.RUNNING,
        startWallMs = start,
        timeZoneId = "Europe/Berlin",
        activeDurationMs = 600_000,
        totalElapsedMs = 660_000,
        averageBpm = if (samples.isEmpty()) null else 140,
        maxBpm = samples.maxOfOrNull { it.bpm },
        minBpm = samples.minOfOrNull { it.bpm },
        zoneSeconds = zoneSeconds,
        zoneSet = zones,
        samples = samples,
        events = listOf(ChartEvent(300_000, ChartEventType.STEP_START)),
        steps = steps,
    )

    private fun read(uri: Uri): String = activity.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) }

    /**
     * Checks that a chooser was started wrapping an ACTION_SEND with the given type, the URI as
     * its stream and a read grant.
     */
    private fun assertShared(uri: Uri, type: String) {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(type, send.type)
        @Suppress("DEPRECATION")
        assertEquals(uri, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
