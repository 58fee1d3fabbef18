package app.zonal.data.db

import app.zonal.zones.ZoneSet

/** The zone boundaries stored on this session, or `null` if any of them is missing. */
fun SessionEntity.savedZones(): ZoneSet? {
    // Any missing boundary returns null for the whole set, so a partial ZoneSet is never built.
    val z1Low = this.z1Low ?: return null
    val z2Low = this.z2Low ?: return null
    val z3Low = this.z3Low ?: return null
    val z4Low = this.z4Low ?: return null
    val z5Low = this.z5Low ?: return null
    val z5High = this.z5High ?: return null
    return ZoneSet(z1Low, z2Low, z3Low, z4Low, z5Low, z5High)
}
