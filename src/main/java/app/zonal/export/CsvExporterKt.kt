package app.zonal.export

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.DateTimeException
import java.time.ZoneId
import java.time.format.DateTimeFormatter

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
