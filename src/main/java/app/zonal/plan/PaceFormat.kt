package app.zonal.plan

/** Formats a speed in deci-km/h as km/h for display, e.g. 90 becomes "9 km/h", 95 "9.5 km/h". */
fun formatKmh(speedDeciKmh: Int): String {
    val whole = speedDeciKmh / 10
    val tenths = speedDeciKmh % 10
    return buildString {
        append(whole)
        if (tenths != 0) append('.').append(tenths)
        append(" km/h")
    }
}

/**
 * Formats a speed as pace in minutes per kilometre, rounded to the nearest second, e.g.
 * "10:00 /km" for 6.0 km/h.
 *
 * Pace exists only for positive speed; a non-positive speed is a programming error and fails.
 */
fun formatMinPerKm(speedDeciKmh: Int): String {
    // This check also keeps the division below from dividing by zero.
    require(speedDeciKmh > 0) { "Speed must be above zero" }
    // Seconds per kilometre is 36_000 / deciKmh; adding half the divisor rounds half up.
    val speed = speedDeciKmh.toLong()
    // For 95: (47 + 36_000) / 95 = 379 seconds, shown as "6:19 /km".
    val secondsPerKm = (speed / 2 + 36_000L) / speed
    val minutes = secondsPerKm / 60
    val seconds = secondsPerKm % 60
    // Seconds are padded to two digits, so 545 seconds shows as "9:05 /km".
    return "$minutes:${seconds.toString().padStart(2, '0')} /km"
}
