/*
 * Checks the zone math: max-HR estimates from a birth year, the input range checks, default zone
 * boundaries, zone lookup and single-boundary edits.
 */
package app.zonal.zones

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ZonesTest {
    @Test
    fun zonesFromAnEstimatedMax() {
        assertNull(validateBirthYear(1990, 2025))
        val maxHr = estimateMaxHr(1990, 2025, MaxHrMethod.TANAKA)
        assertEquals(184, maxHr) // 208 - 0.7 × 35 = 183.5, rounded half up
        val zones = defaultZones(maxHr)
        // The boundaries are 50, 60, 70, 80 and 90 percent of 184, each rounded to the nearest:
        // 92, 110.4→110, 128.8→129, 147.2→147 and 165.6→166.
        assertEquals(ZoneSet(92, 110, 129, 147, 166, 184), zones)
        // A value below z1Low gives null, a value equal to a boundary starts that zone, and values
        // above the max stay in zone 5.
        assertEquals(listOf(null, 1, 2, 3, 4, 5, 5), listOf(91, 92, 110, 129, 147, 184, 200).map(zones::zoneFor))
        // Zone 5's range includes the max; lower zones end just before the next boundary.
        assertEquals(166..184, zones.rangeFor(5))
        assertEquals(110 until 129, zones.rangeFor(2))
    }

    @Test
    fun maxHrEstimatesAndInputChecks() {
        // 220 - 35 = 185. Tanaka at age 10 gives 208 - 7 = 201, and at age 100 gives 208 - 70 =
        // 138; these are the two ends of the accepted birth years.
        assertEquals(185, estimateMaxHr(1990, 2025, MaxHrMethod.AGE_220))
        assertEquals(201, estimateMaxHr(2015, 2025, MaxHrMethod.TANAKA))
        assertEquals(138, estimateMaxHr(1925, 2025, MaxHrMethod.TANAKA))
        assertEquals(listOf(null, null), listOf(1925, 2015).map { validateBirthYear(it, 2025) })
        assertEquals(ZoneError.BirthYearOutOfRange(2016, 2025), validateBirthYear(2016, 2025))
        assertEquals(ZoneError.BirthYearOutOfRange(1924, 2025), validateBirthYear(1924, 2025))
        // A manual max is accepted from 100 to 230 inclusive.
        assertEquals(listOf(null, null), listOf(100, 230).map(::validateManualMaxHr))
        assertEquals(listOf(ZoneError.ManualMaxHrOutOfRange(99), ZoneError.ManualMaxHrOutOfRange(231)), listOf(99, 231).map(::validateManualMaxHr))
    }

    @Test(expected = IllegalArgumentException::class)
    fun manualMaxIsNotEstimated() {
        estimateMaxHr(1990, 2025, MaxHrMethod.MANUAL)
    }

    @Test
    fun boundaryEditsAndErrors() {
        val zones = defaultZones(200)
        // Index 2 is z3Low. 135 fits between 120 and 160, while 120 equals z2Low and is refused.
        assertEquals(ZoneUpdate.Accepted(zones.copy(z3Low = 135)), zones.withBoundary(2, 135))
        assertEquals(ZoneUpdate.Rejected(ZoneError.BoundariesNotStrictlyAscending), zones.withBoundary(2, 120))
        assertEquals(ZoneUpdate.Rejected(ZoneError.BoundaryOutOfRange(251)), zones.withBoundary(5, 251))
        // Range is reported before order.
        assertEquals(ZoneUpdate.Rejected(ZoneError.BoundaryOutOfRange(29)), zones.withBoundary(3, 29))
        // Boundary indices run from 0 to 5, z1Low to z5High.
        assertEquals(ZoneUpdate.Rejected(ZoneError.BoundaryIndexOutOfRange(6)), zones.withBoundary(6, 190))
    }

    @Test
    fun defaultZonesAreValidForEveryAcceptedMax() {
        for (maxHr in MIN_MANUAL_MAX_HR..MAX_MANUAL_MAX_HR) {
            val z = defaultZones(maxHr)
            val edges = intArrayOf(z.z1Low, z.z2Low, z.z3Low, z.z4Low, z.z5Low, z.z5High)
            assertNull("max $maxHr", boundaryError(edges))
            assertEquals(maxHr, z.z5High)
        }
    }
}
