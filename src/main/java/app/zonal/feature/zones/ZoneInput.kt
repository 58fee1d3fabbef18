/*
 * Turns raw text from a zone-boundary field into a BoundaryEntry. readBoundary runs
 * readBoundedNumber with the shared boundary limits and three digits, then passes an accepted
 * number to ZoneSet.withBoundary at the given index and maps its result. readBoundedNumber asks
 * longerPrefixCanFit whether out-of-range text could still become valid with more digits.
 */
package app.zonal.feature.zones

import app.zonal.zones.MAX_ZONE_BOUNDARY
import app.zonal.zones.MIN_ZONE_BOUNDARY
import app.zonal.zones.ZoneError
import app.zonal.zones.ZoneSet
import app.zonal.zones.ZoneUpdate

/**
 * Indexes 0 to 4 give each zone's lower bound and 5 gives zone five's upper bound; any other index
 * throws.
 */
fun ZoneSet.boundaryAt(index: Int): Int = when (index) {
    0 -> z1Low
    1 -> z2Low
    2 -> z3Low
    3 -> z4Low
    4 -> z5Low
    5 -> z5High
    else -> throw IllegalArgumentException("Boundary index must be 0 to 5")
}

fun readBoundary(text: String, zones: ZoneSet, index: Int): BoundaryEntry =
    when (
        val number = readBoundedNumber(
            text,
            MIN_ZONE_BOUNDARY,
            MAX_ZONE_BOUNDARY,
            3,
        )
    ) {
        NumberEntry.Empty -> BoundaryEntry.Empty
        NumberEntry.Incomplete -> BoundaryEntry.Incomplete
        is NumberEntry.Accepted -> when (
            val update = zones.withBoundary(index, number.value)
        ) {
            is ZoneUpdate.Accepted -> BoundaryEntry.Accepted(update.zoneSet)
            is ZoneUpdate.Rejected -> BoundaryEntry.Rejected(update.error)
        }
        is NumberEntry.Rejected -> when (number.reason) {
            NumberReject.NotAWholeNumber -> BoundaryEntry.NotAWholeNumber
            // The error carries the typed text parsed as an integer.
            NumberReject.OutOfRange -> BoundaryEntry.Rejected(
                ZoneError.BoundaryOutOfRange(text.toIntOrNull() ?: 29),
            )
        }
    }

/**
 * Pure keyboard guard for a bounded-whole-number text field. Accepts only digits and classifies
 * intermediate typing as [NumberEntry.Incomplete]; [NumberEntry.Rejected] carries only a coarse
 * [NumberReject] reason, not the rejected text itself.
 */
fun readBoundedNumber(
    text: String,
    min: Int,
    max: Int,
    maxDigits: Int,
): NumberEntry {
    if (text.isEmpty()) return NumberEntry.Empty
    if (!text.all { it.isDigit() }) return NumberEntry.Rejected(NumberReject.NotAWholeNumber)
    // Text longer than the allowed digits is reported as not a whole number, not as out of range.
    if (text.length > maxDigits) return NumberEntry.Rejected(NumberReject.NotAWholeNumber)
    val parsed = text.toIntOrNull() ?: return NumberEntry.Rejected(NumberReject.NotAWholeNumber)
    if (parsed in min..max) return NumberEntry.Accepted(parsed)
    // A full-length value cannot grow, so it is final. With min 40, max 220 and three digits, "2"
    // is Incomplete because 200 to 299 overlaps the range, while "3" is Rejected.
    return if (text.length < maxDigits && longerPrefixCanFit(text, min, max, maxDigits)) {
        NumberEntry.Incomplete
    } else {
        NumberEntry.Rejected(NumberReject.OutOfRange)
    }
}

/**
 * Padding the prefix with zeros and with nines gives the smallest and largest value at each longer
 * length.
 */
private fun longerPrefixCanFit(prefix: String, min: Int, max: Int, maxDigits: Int): Boolean {
    for (totalLength in (prefix.length + 1)..maxDigits) {
        val missing = totalLength - prefix.length
        val lowestCandidate = (prefix + "0".repeat(missing)).toInt()
        val highestCandidate = (prefix + "9".repeat(missing)).toInt()
        if (lowestCandidate <= max && highestCandidate >= min) return true
    }
    return false
}
