package app.zonal.zones

/** Why a proposed zone configuration is rejected. */
sealed interface ZoneError {
    /** A boundary lies outside the accepted bpm range. */
    data class BoundaryOutOfRange(val bpm: Int) : ZoneError

    /** Boundaries are not strictly ascending, which would make two zones overlap. */
    data object BoundariesNotStrictlyAscending : ZoneError

    /** A boundary index is not one of the six zone edges. */
    data class BoundaryIndexOutOfRange(val index: Int) : ZoneError

    /** The birth year yields an age outside the accepted range. */
    data class BirthYearOutOfRange(val birthYear: Int, val currentYear: Int) : ZoneError

    /** A manually entered maximum heart rate is implausible. */
    data class ManualMaxHrOutOfRange(val maxHr: Int) : ZoneError
}
