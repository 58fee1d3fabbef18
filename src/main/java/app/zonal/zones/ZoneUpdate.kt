package app.zonal.zones

/** Outcome of a boundary edit: either an accepted new set or a rejection with a reason. */
sealed interface ZoneUpdate {
    /**
     * Holds the whole new set, not just the edited edge.
     */
    data class Accepted(val zoneSet: ZoneSet) : ZoneUpdate

    data class Rejected(val error: ZoneError) : ZoneUpdate
}
