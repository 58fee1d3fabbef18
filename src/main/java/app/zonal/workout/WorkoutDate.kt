/*
 * Turns a workout start time and zone id into display strings: weekday, day and month, a
 * zero-padded 24-hour time, and whether the start falls today, yesterday or earlier by calendar
 * date in that zone.
 */
package app.zonal.workout

import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

fun workoutDate(startWallMs: Long, timeZoneId: String, nowWallMs: Long): WorkoutDateText {
    // Unknown or malformed ids fall back to the system default zone.
    val zone = zoneOrDefault(timeZoneId)
    val start = Instant.ofEpochMilli(startWallMs).atZone(zone)
    val todayDate = Instant.ofEpochMilli(nowWallMs).atZone(zone).toLocalDate()
    val startDate = start.toLocalDate()

    // Both indexes are 1-based, Monday being weekday 1.
    val month = months[startDate.monthValue - 1]
    val weekday = weekdays[startDate.dayOfWeek.value - 1]
    // A 23:50 start seen at 00:10 next day is Yesterday.
    val kind = when (startDate) {
        todayDate -> WorkoutDayKind.Today
        todayDate.minusDays(1) -> WorkoutDayKind.Yesterday
        else -> WorkoutDayKind.Dated
    }
    // A 7:05 start gives "07:05".
    val hour = start.hour.toString().padStart(2, '0')
    val minute = start.minute.toString().padStart(2, '0')

    return WorkoutDateText(
        kind = kind,
        written = "$weekday ${startDate.dayOfMonth} $month",
        time = "$hour:$minute",
        dayOfMonth = startDate.dayOfMonth.toString(),
        monthLabel = month.uppercase(Locale.UK),
    )
}

private fun zoneOrDefault(timeZoneId: String): ZoneId =
    try {
        ZoneId.of(timeZoneId)
    } catch (e: DateTimeException) {
        ZoneId.systemDefault()
    }

private val months = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
private val weekdays = arrayOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
