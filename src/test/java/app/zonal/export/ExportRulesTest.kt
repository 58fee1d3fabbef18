/*
 * Checks the export rules that need no device: the CSV text and file names, the rows of the PDF
 * step table, and how PDF blocks are split across pages. The file-name test changes the JVM
 * default time zone for a while and puts it back afterwards. The paging tests feed `pdfBlocks`
 * output, or hand-built blocks, into `paginate` and check page membership against a `PdfMeasure`.
 */
package app.zonal.export

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.TimeZone

class ExportRulesTest {
    /**
     * At 08:05:30 UTC, Berlin winter time reads 09:05 and Tokyo (UTC+9) reads 17:05, which are the
     * minutes the file-name test expects.
     */
    private val start = 1_710_057_930_000L // 2024-03-10T08:05:30Z

    @Test
    fun `CSV quotes newlines, leaves unknown steps and missing zones empty, prints UTC as +00-00`() {
        // The expected rows show what each sample becomes: 1250 rounds up to 1.3 and 1249 down to
        // 1.2, and a zero second field prints as the epoch in UTC. The fifth column is empty. Step
        // index 9 matches no `CsvStep`, so its last two cells stay empty, while index 3 picks up
        // the quoted label.
        val text = CsvExporter.text(
            1,
            "UTC",
            null,
            listOf(CsvSample(1250, 0, 90, 3), CsvSample(1249, 0, 91, 9)),
            listOf(CsvStep(3, "Cool\ndown", 1)),
        )
        // The text opens with a byte-order mark and ends every row with CRLF, but the newline
        // inside the quoted label stays a bare LF.
        assertEquals(
            "\uFEFF$HEADER\r\n" +
                "1,1970-01-01T00:00:00+00:00,1.3,90,,3,\"Cool\ndown\",1\r\n" +
                "1,1970-01-01T00:00:00+00:00,1.2,91,,9,,\r\n",
            text,
        )
    }

    @Test
    fun `file names carry the local start minute, and an unknown zone falls back to the device zone`() {
        assertEquals("zonal-2024-03-10-0905.csv", CsvExporter.fileName(start, "Europe/Berlin"))
        // Twenty-nine seconds later the file name still shows 0905, so the seconds are dropped,
        // not rounded.
        assertEquals("zonal-2024-03-10-0905.pdf", pdfFileName(start + 29_000, "Europe/Berlin"))
        val device = TimeZone.getDefault()
        // The device zone is restored in `finally` so that later tests never run under Tokyo time,
        // even if an assertion here fails.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
            // An id that names no zone falls back to the default zone, here Tokyo, giving 17:05.
            assertEquals("zonal-2024-03-10-1705.csv", CsvExporter.fileName(start, "Not/AZone"))
            assertEquals("zonal-2024-03-10-1705.pdf", pdfFileName(start, "Not/AZone"))
        } finally {
            TimeZone.setDefault(device)
        }
    }

    @Test
    fun `a long plan lists every step with running starts and breaks across pages`() {
        // Step 2 gets a negative duration and step 3 gets zone 7. Every other step gets five
        // minutes and a zone from 1 to 5 (index % 5 + 1).
        val steps = (0 until 60).map { index ->
            PdfStepInput("Step ${index + 1}", if (index == 1) -5 else 300_000, if (index == 2) 7 else index % 5 + 1)
        }
        val blocks = pdfBlocks(input(steps))
        val rows = blocks.filterIsInstance<PdfBlock.Step>().map { it.row }

        assertEquals(PdfStepRow("00:00", "05:00", "Step 1", "Z1 one"), rows[0])
        // Step 2 starts at 05:00 and its negative duration shows as 00:00. Step 3 therefore also
        // starts at 05:00.
        assertEquals(PdfStepRow("05:00", "00:00", "Step 2", "Z2 two"), rows[1])
        assertEquals(PdfStepRow("05:00", "05:00", "Step 3", "none"), rows[2])
        // Fifty-eight five-minute steps come before the last one, which makes 290 minutes; past an
        // hour the start shows hours, as 4:50:00.
        assertEquals(PdfStepRow("4:50:00", "05:00", "Step 60", "Z5 five"), rows[59])

        val pages = paginate(blocks, standardPdfMeasure(pdfChartHeight(340f, 200f)))
        // Joining the pages back together must give the same blocks in the same order, so nothing
        // is dropped or duplicated.
        assertEquals(blocks, pages.flatMap { it.blocks })
        // The first page holds only 8 step rows because it also carries the heading, the summary
        // and the chart. The 60 rows then fill 42 on the next page and 10 on the last.
        assertEquals(listOf(8, 42, 10), pages.map { page -> page.blocks.count { it is PdfBlock.Step } })
    }

    @Test
    fun `a heading moves to the next page with its first block, and an oversize block still gets a page`() {
        val measure = PdfMeasure(
            contentHeight = 100f, titleStep = 32f, bodyStep = 18f, sectionStep = 28f, stepRow = 18f, chartHeight = 150f,
        )
        val body = PdfBlock.Body("line")
        val heading = PdfBlock.Section("Heart rate")

        // Four bodies use 72 of 100. The heading would fit at exactly 100, but with its first body
        // it would need 118, so it moves to page two. The 150-high chart fits on no page, so it
        // gets one to itself.
        val pages = paginate(listOf(body, body, body, body, heading, body, PdfBlock.Chart, body), measure)

        assertEquals(
            listOf(listOf(body, body, body, body), listOf(heading, body), listOf(PdfBlock.Chart), listOf(body)),
            pages.map { it.blocks },
        )
        // Empty input yields no pages at all, rather than one blank page.
        assertEquals(emptyList<PdfPage>(), paginate(emptyList(), measure))
    }

    /**
     * Only the steps vary between calls. The five zone names feed cells such as "Z1 one", and the
     * last label, "none", is what the rows above expect for a step whose zone is out of range.
     */
    private fun input(steps: List<PdfStepInput>) = PdfInput(
        planName = " ",
        demo = false,
        exerciseType = null,
        startWallMs = start,
        timeZoneId = "UTC",
        activeDurationMs = 0,
        totalElapsedMs = 0,
        averageBpm = null,
        maxBpm = null,
        minBpm = null,
        zoneSeconds = app.zonal.stats.ZoneSeconds(1, 2, 3, 4, 5, 0, 0),
        steps = steps,
        hasChart = true,
        labels = PdfLabels(
            "Just record", "Demo", "Walking", "Running", "Elliptical", "active", "total", "Avg", "Max", "Min",
            "bpm", "—", "Time in zones", listOf("one", "two", "three", "four", "five"), "No zones", "Heart rate",
            "No heart rate", "Steps", "none",
        ),
    )
}
