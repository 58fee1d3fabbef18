/*
 * Covers the pure rules of the heart-rate layer: parsing measurement packets, deciding whether a
 * reading is valid, merging scan results into a list and mapping signal strength to levels. None
 * of these touch Android, so the class runs as a plain JUnit test.
 */
package app.zonal.hr

import app.zonal.hr.ble.HeartRateMeasurement
import app.zonal.hr.ble.HeartRateMeasurementParser
import app.zonal.hr.ble.ScannedStrap
import app.zonal.hr.ble.StrapSignal
import app.zonal.hr.ble.strapSignal
import app.zonal.hr.ble.upsertStrap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HeartRateRulesTest {
    /**
     * Takes bytes as ints so values above 127 can be written directly, and narrows each one with
     * toByte.
     */
    private fun parse(vararg bytes: Int) = HeartRateMeasurementParser.parse(ByteArray(bytes.size) { bytes[it].toByte() })

    @Test
    fun parserReadsEightAndSixteenBitValuesAndContactBits() {
        assertEquals(HeartRateMeasurement(72, SensorContact.DETECTED), parse(0x06, 72))
        assertEquals(HeartRateMeasurement(72, SensorContact.NOT_DETECTED), parse(0x04, 72))
        assertEquals(HeartRateMeasurement(200, SensorContact.NOT_SUPPORTED), parse(0x00, 200))
        assertEquals(HeartRateMeasurement(72, SensorContact.NOT_SUPPORTED), parse(0x02, 72))
        // In the sixteen-bit case two value bytes are read as one number, here 300.
        assertEquals(HeartRateMeasurement(300, SensorContact.DETECTED), parse(0x07, 0x2C, 0x01))
        // Energy expended (2 bytes) and two RR intervals follow the value.
        assertEquals(HeartRateMeasurement(90, SensorContact.DETECTED), parse(0x1E, 90, 1, 0, 0x20, 0x03, 0x10, 0x03))
        // Zero is no reading, but the contact status still comes through.
        assertEquals(HeartRateMeasurement(null, SensorContact.NOT_DETECTED), parse(0x04, 0))
    }

    @Test
    fun parserRejectsMalformedPackets() {
        // An empty packet, a missing or half value, and lengths that don't match what the flags
        // byte declares all give null instead of a partial reading.
        assertNull(parse())
        assertNull(parse(0x06))
        assertNull(parse(0x07, 0x2C))
        assertNull(parse(0x06, 72, 0))
        assertNull(parse(0x0E, 72, 1))
        assertNull(parse(0x16, 72))
        assertNull(parse(0x16, 72, 1, 2, 3))
    }

    @Test
    fun signalRulesNeedContactAndPlausibleBpm() {
        // A reading is valid only with a bpm in 30..250 inclusive and contact not reported as
        // missing. NOT_SUPPORTED counts as acceptable.
        fun valid(bpm: Int?, contact: SensorContact) = SignalRules.isValid(HrReading(bpm, 0L, 0L, contact))
        assertTrue(valid(72, SensorContact.DETECTED))
        assertTrue(valid(72, SensorContact.NOT_SUPPORTED))
        assertFalse(valid(72, SensorContact.NOT_DETECTED))
        assertFalse(valid(null, SensorContact.DETECTED))
        assertTrue(valid(30, SensorContact.DETECTED))
        assertTrue(valid(250, SensorContact.DETECTED))
        assertFalse(valid(29, SensorContact.DETECTED))
        assertFalse(valid(251, SensorContact.DETECTED))
    }

    @Test
    fun scannedStrapsAreListedOnceStrongestFirstKeepingTheirNames() {
        var list = upsertStrap(emptyList(), "B", "Strap B", -70)
        list = upsertStrap(list, "A", "Strap A", -70)
        // A strap first seen with no name keeps null.
        list = upsertStrap(list, "C", null, -50)
        assertEquals(listOf("C", "A", "B"), list.map { it.address })
        // A blank name doesn't replace the stored "Strap B", while the stronger RSSI of -40 moves
        // B to the front.
        list = upsertStrap(list, "B", " ", -40)
        assertEquals(listOf(ScannedStrap("B", "Strap B", -40), ScannedStrap("C", null, -50), ScannedStrap("A", "Strap A", -70)), list)
    }

    @Test
    fun signalLevelsFollowInclusiveThresholds() {
        // -60 is still Strong and -80 still Ok, and one dBm weaker than either drops a level.
        assertEquals(
            listOf(StrapSignal.Strong, StrapSignal.Strong, StrapSignal.Ok, StrapSignal.Ok, StrapSignal.Weak),
            listOf(-40, -60, -61, -80, -81).map(::strapSignal),
        )
    }
}
