/*
 * Separates an empty field, partial typing, non-digit text and a boundary the zone set refused;
 * only Accepted carries an updated ZoneSet.
 */
package app.zonal.feature.zones

import app.zonal.zones.ZoneError
import app.zonal.zones.ZoneSet

/** Outcome of reading one text boundary field. */
sealed interface BoundaryEntry {
    data object Empty : BoundaryEntry
    data object Incomplete : BoundaryEntry
    data class Accepted(val zones: ZoneSet) : BoundaryEntry

    data object NotAWholeNumber : BoundaryEntry

    data class Rejected(val error: ZoneError) : BoundaryEntry
}
