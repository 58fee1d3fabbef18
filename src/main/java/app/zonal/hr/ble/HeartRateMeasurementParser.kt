/*
 * Decodes a heart rate measurement notification: the flags byte picks 8- or 16-bit BPM and says
 * whether an energy field and RR intervals follow. Any truncated or leftover bytes make the parse
 * return null, so a non-null result means the whole packet had the expected length.
 */
package app.zonal.hr.ble

import app.zonal.hr.SensorContact

/** Parses a raw BLE Heart Rate Measurement notification value (org.bluetooth.characteristic.heart_rate_measurement). */
object HeartRateMeasurementParser {

    fun parse(packet: ByteArray): HeartRateMeasurement? {
        if (packet.isEmpty()) return null

        // Masking keeps the flags unsigned, so byte 0x90 reads as 144, not -112.
        val flags = packet[0].toInt() and 0xFF
        val isUint16 = (flags and FLAG_BPM_16_BIT) != 0
        // Bits 1–2 hold the contact status, and values 0 and 1 both map to NOT_SUPPORTED.
        val sensorContactFlags = (flags shr 1) and 0x03
        val hasEnergy = (flags and FLAG_ENERGY) != 0
        val hasRr = (flags and FLAG_RR) != 0

        var offset = 1

        val bpm: Int? = if (isUint16) {
            if (packet.size < offset + 2) return null
            val raw = packet.readUint16(offset)
            offset += 2
            raw
        } else {
            if (packet.size < offset + 1) return null
            val raw = packet[offset].toInt() and 0xFF
            offset += 1
            raw
        }

        // A BPM of 0 gives a null bpm, but a measurement is still returned.
        val validBpm = bpm?.takeIf { it > 0 }

        if (hasEnergy) {
            if (packet.size < offset + 2) return null
            offset += 2
        }

        if (hasRr) {
            val remaining = packet.size - offset
            // RR intervals take 2 bytes each and are not decoded, so 3 leftover bytes, for
            // example, reject the packet.
            if (remaining == 0 || remaining % 2 != 0) return null
        } else if (offset != packet.size) {
            return null
        }

        val contact = when (sensorContactFlags) {
            SENSOR_CONTACT_SUPPORTED_AND_DETECTED -> SensorContact.DETECTED
            SENSOR_CONTACT_SUPPORTED_NOT_DETECTED -> SensorContact.NOT_DETECTED
            else -> SensorContact.NOT_SUPPORTED
        }

        return HeartRateMeasurement(bpm = validBpm, sensorContact = contact)
    }

    private fun ByteArray.readUint16(offset: Int): Int {
        // Little-endian: bytes 0x2C, 0x01 give 0x012C = 300.
        return (this[offset].toInt() and 0xFF) or ((this[offset + 1].toInt() and 0xFF) shl 8)
    }

    private const val FLAG_BPM_16_BIT = 1 shl 0
    private const val FLAG_ENERGY = 1 shl 3
    private const val FLAG_RR = 1 shl 4
    private const val SENSOR_CONTACT_SUPPORTED_NOT_DETECTED = 0b10
    private const val SENSOR_CONTACT_SUPPORTED_AND_DETECTED = 0b11
}
