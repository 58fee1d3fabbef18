package app.zonal.zones

/** Smallest heart rate accepted as a zone boundary. */
const val MIN_ZONE_BOUNDARY: Int = 30

/** Largest heart rate accepted as a zone boundary. */
const val MAX_ZONE_BOUNDARY: Int = 250

/**
 * Five-zone model defined by the six edges that bound it. Pure, no Android dependencies.
 *
 * Zone 1 is the bottom band:
 *  - Z1: [z1Low] until z2Low
 *  - Z2: [z2Low] until z3Low
 *  - Z3: [z3Low] until z4Low
 *  - Z4: [z4Low] until z5Low
 *  - Z5: [z5Low] through z5High
 */
data class ZoneSet(
    val z1Low: Int,
    val z2Low: Int,
    val z3Low: Int,
    val z4Low: Int,
    val z5Low: Int,
    val z5High: Int,
) {
    /**
     * Zone (1-5) containing [bpm], or null when the reading is below z1Low. A reading at or above
     * [z5High] still reads as z5.
     */
    fun zoneFor(bpm: Int): Int? {
        // Checks run bottom-up and rely on strictly ascending edges. Each branch only needs the
        // upper bound.
        return when {
            bpm < z1Low -> null
            bpm < z2Low -> 1
            bpm < z3Low -> 2
            bpm < z4Low -> 3
            bpm < z5Low -> 4
            else -> 5
        }
    }

    /** Bpm range of [zone] (1-5). */
    fun rangeFor(zone: Int): IntRange =
        when (zone) {
            1 -> z1Low until z2Low
            2 -> z2Low until z3Low
            3 -> z3Low until z4Low
            4 -> z4Low until z5Low
            // Only zone 5 includes its top edge. The other ranges stop one below the next zone's
            // low edge.
            5 -> z5Low..z5High
            else -> throw IllegalArgumentException("Zone must be 1 to 5")
        }

    /**
     * Returns a new [ZoneSet] with one boundary changed, or a [ZoneError] explaining why the result
     * would be invalid (bad index, out-of-range value or loss of ascending order). Boundaries are
     * indexed 0-5 to match the six edge fields.
     */
    fun withBoundary(
        index: Int,
        bpm: Int,
    ): ZoneUpdate {
        if (index !in 0..5) return ZoneUpdate.Rejected(ZoneError.BoundaryIndexOutOfRange(index))
        // Edits a copy, so this set is never changed. Callers get a new set only when every edge
        // passes.
        val edges = intArrayOf(z1Low, z2Low, z3Low, z4Low, z5Low, z5High)
        edges[index] = bpm
        boundaryError(edges)?.let { return ZoneUpdate.Rejected(it) }
        return ZoneUpdate.Accepted(ZoneSet(edges[0], edges[1], edges[2], edges[3], edges[4], edges[5]))
    }
}

/**
 * Validates [edges] (z1Low, z2Low, z3Low, z4Low, z5Low, z5High) returning the first violation, or
 * null when the set is valid.
 *
 * Every boundary is checked in range and the full sequence must be strictly ascending. Without the
 * ordering check two zones could overlap.
 */
internal fun boundaryError(edges: IntArray): ZoneError? {
    // Range is checked before order, so an out-of-range value is reported even when it also breaks
    // ascending order.
    edges
        .firstOrNull { it !in MIN_ZONE_BOUNDARY..MAX_ZONE_BOUNDARY }
        ?.let { return ZoneError.BoundaryOutOfRange(it) }
    // Adjacent pairs only. Equal edges are rejected because they would leave a zone with no bpm
    // values.
    for (i in 0 until edges.lastIndex) {
        if (edges[i] >= edges[i + 1]) return ZoneError.BoundariesNotStrictlyAscending
    }
    return null
}

/**
 * The percentage defaults: zones start at 50, 60, 70, 80 and 90 % of [maxHr] and zone 5 ends at
 * [maxHr], rounded to the nearest bpm.
 */
fun defaultZones(maxHr: Int): ZoneSet {
    val edges = intArrayOf(50, 60, 70, 80, 90, 100).map { percent -> (maxHr * percent + 50) / 100 }
    return ZoneSet(edges[0], edges[1], edges[2], edges[3], edges[4], edges[5])
}
