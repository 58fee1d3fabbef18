package app.zonal.export

import app.zonal.zones.ZoneSet
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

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
        val zoneId = zoneOrDefault(timeZoneId)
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
                    isoOffset.format(Instant.ofEpochMilli(sample.wallClockMs).atZone(zoneId)),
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

/**
 * Column order must match the field list built in CsvExporter.text.
 */
internal const val HEADER = "session_id,wall_clock_iso,elapsed_s,bpm,zone," +
    "step_index,step_label,target_zone"

/**
 * The offset prints as +01:00 style. UTC prints +00:00, not Z.
 */
internal val isoOffset: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")

/**
 * There are no seconds, so two sessions started in the same minute and zone get the same name.
 */
internal val fileStamp: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmm")

/** Integer milliseconds → seconds to exactly one decimal place, half-up, no float. */
internal fun formatElapsed(elapsedMs: Long): String =
    BigDecimal.valueOf(elapsedMs)
        .divide(BigDecimal.valueOf(1000L), 1, RoundingMode.HALF_UP)
        .toPlainString()

/** RFC 4180: quote a field containing a comma, a quote, or a newline; double inner quotes. */
internal fun csvField(value: String): String =
    if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
        '"' + value.replace("\"", "\"\"") + '"'
    } else {
        value
    }

/** A `java.time` zone id → [ZoneId], falling back to the device default on an unknown id. */
internal fun zoneOrDefault(timeZoneId: String): ZoneId =
    try {
        // ZoneId.of throws DateTimeException for malformed or unknown region ids. Only that
        // exception falls back.
        ZoneId.of(timeZoneId)
    } catch (_: DateTimeException) {
        ZoneId.systemDefault()
    }
