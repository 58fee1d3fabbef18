/*
 * Renders durations as clock text and clamps negatives to 00:00. 125 s gives 02:05 and 3725 s
 * gives 1:02:05; formatActiveDuration first truncates milliseconds, so 59 999 ms shows 00:59.
 */
package app.zonal.workout

import java.util.Locale

/** An active duration as MM:SS, or H:MM:SS past an hour. */
fun formatActiveDuration(ms: Long): String = formatZoneTime(ms / 1000)

/** Seconds as MM:SS, or H:MM:SS past an hour. */
fun formatZoneTime(seconds: Long): String {
    val s = seconds.coerceAtLeast(0)
    val hours = s / 3600
    val minutes = s % 3600 / 60
    val rest = s % 60
    return if (hours > 0) {
        String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, rest)
    } else {
        String.format(Locale.ROOT, "%02d:%02d", minutes, rest)
    }
}
