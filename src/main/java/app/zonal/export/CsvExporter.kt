package app.zonal.export

import app.zonal.zones.ZoneSet
import java.time.Instant

object CsvExporter {

    /**
     * The full CSV text for a session, with `\r\n` line endings and a UTF-8 BOM. Local
     * fields are rendered in [timeZoneId]; an unparseable id falls back to the device
     * default. [steps] resolve each sample to its step label and target zone by `stepIndex`.
     */
    fun text(
        sessionId: Long,
        timeZoneId: String,
        zones: ZoneSet?,
        samples: List<CsvSample>,
        steps: List<CsvStep>,
    ): String {
        val zone = zoneOrDefault(timeZoneId)
        // associateBy keeps the last step for a repeated stepIndex. A sample whose index matches
        // no step gets an empty label and target.
        val stepsByIndex = steps.associateBy { it.stepIndex }
        val out = StringBuilder()
        // The BOM comes before the header, so the file starts with it. Every row, header included,
        // ends in \r\n.
        out.append('\uFEFF').append(HEADER).append("\r\n")
        samples.forEach { sample ->
            val step = sample.stepIndex?.let { stepsByIndex[it] }
            // The order must match HEADER. Nulls become empty fields, and the zone column is empty
            // when zones is null.
            val fields =
                listOf(
                    sessionId.toString(),
                    isoOffset.format(Instant.ofEpochMilli(sample.wallClockMs).atZone(zone)),
                    formatElapsed(sample.elapsedMs),
                    sample.bpm.toString(),
                    zones?.zoneFor(sample.bpm)?.toString().orEmpty(),
                    sample.stepIndex?.toString().orEmpty(),
                    step?.label.orEmpty(),
                    step?.targetZone?.toString().orEmpty(),
                )
            // Every field is escaped, so a step label with a comma or quote stays in one column.
            out.append(fields.joinToString(",") { csvField(it) }).append("\r\n")
        }
        return out.toString()
    }

    /** File name: `zonal-YYYY-MM-DD-HHmm.csv`, local date-time. */
    fun fileName(
        startWallMs: Long,
        timeZoneId: String,
    ): String = "zonal-${fileStamp.format(Instant.ofEpochMilli(startWallMs).atZone(zoneOrDefault(timeZoneId)))}.csv"
}
