package app.zonal.plan

import kotlin.math.roundToInt

// Conversions between typed stepper text and plan step values.

/** Seconds encoded MM:SS or HH:MM:SS by its digits as you type; null when empty. */
fun clockSeconds(digits: String): Long? {
    val trimmed = digits.filter { it.isDigit() }.take(6)
    if (trimmed.isEmpty()) return null
    // Four or fewer digits read as MM:SS, five or six as HH:MM:SS, so "130" is 90 s and "12345" is
    // 5025 s; fields above 59 are still accepted.
    val padded = if (trimmed.length <= 4) trimmed.padStart(4, '0') else trimmed.padStart(6, '0')
    val seconds = padded.takeLast(2).toLong()
    val minutes = padded.dropLast(2).takeLast(2).toLong()
    val hours = if (padded.length > 4) padded.dropLast(4).toLong() else 0L
    return hours * 3600 + minutes * 60 + seconds
}

/**
 * The digits rendered as MM:SS / HH:MM:SS while typing. They are set in place, not read as a time,
 * so a field above 59 part-way through ("00:60" on the way to 06:00) does not carry.
 */
fun formatClockDigits(digits: String): String = if (digits.none(Char::isDigit)) "" else
    digits.filter(Char::isDigit).trimStart('0').take(6).padStart(4, '0').reversed().chunked(2).joinToString(":").reversed()

/** Duration from typed digits, snapped to the 15 s grid and clamped to 15 s..2 h. */
fun durationMsFromClockText(text: String): Long? = clockSeconds(text)?.let { snapDuration(it * 1000) }

/**
 * Rounds half up to the nearest 15 s: 52.5 s becomes 60 s and 52.4 s becomes 45 s.
 */
fun snapDuration(durationMs: Long): Long = ((durationMs + DURATION_STEP_MS / 2) / DURATION_STEP_MS * DURATION_STEP_MS)
    .coerceIn(DURATION_MIN_MS, DURATION_MAX_MS)

/** Typed kilometres per hour → deci-km/h snapped to 0.5 km/h steps. */
fun speedDeciFromKmhText(text: String): Int? {
    // A trailing dot is dropped so "8." still parses mid-typing.
    val t = text.trim().removeSuffix(".")
    if (t.isEmpty() || t == ".") return null
    if (t.any { !it.isDigit() && it != '.' } || t.count { it == '.' } > 1) return null
    val kmh = t.toDoubleOrNull() ?: return null
    if (kmh.isNaN() || kmh.isInfinite() || kmh < 0) return null
    // In deci-units a 0.5 km/h step is 5: "8.26" gives 83, snapped to 85 (8.5 km/h), kept within
    // 1.0..25.0 km/h.
    return snapToStep((kmh * 10).roundToInt(), SPEED_STEP_DECI_KMH, SPEED_MIN_DECI_KMH, SPEED_MAX_DECI_KMH)
}

/** Typed MM:SS per km → deci-km/h, snapped to 0.5 km/h steps. */
fun speedDeciFromMinPerKmText(text: String): Int? = clockSeconds(text)?.let { s ->
    if (s <= 0) 10
    else snapToStep(((36_000 + s / 2) / s).toInt(), SPEED_STEP_DECI_KMH, SPEED_MIN_DECI_KMH, SPEED_MAX_DECI_KMH)
}

/** Typed repeat count, clamped to 2..20. */
fun repeatCountFromText(text: String): Int? = text.filter { it.isDigit() }
    .takeIf { it.isNotEmpty() }?.toIntOrNull()?.coerceIn(REPEAT_MIN, REPEAT_MAX)

/** Typed resistance level, clamped to 1..30. */
fun resistanceFromText(text: String): Int? = snapWhole(text, 1, RESISTANCE_MIN, RESISTANCE_MAX)

/** Typed rpm, snapped to steps of 5 and clamped to 20..200. */
fun rpmFromText(text: String): Int? = snapWhole(text, RPM_STEP, RPM_MIN, RPM_MAX)

/** The number part of [formatKmh], without " km/h". */
fun kmhNumber(speedDeciKmh: Int): String = formatKmh(speedDeciKmh).removeSuffix(" km/h")

/** The clock part of [formatMinPerKm], without " /km". */
fun minPerKmClock(speedDeciKmh: Int): String = formatMinPerKm(speedDeciKmh).removeSuffix(" /km")

private fun snapWhole(text: String, step: Int, min: Int, max: Int): Int? {
    val t = text.trim()
    if (t.isEmpty()) return null
    return t.toIntOrNull()?.let { snapToStep(it, step, min, max) }
}

private fun snapToStep(value: Int, step: Int, min: Int, max: Int): Int =
    ((value + step / 2) / step * step).coerceIn(min, max)
