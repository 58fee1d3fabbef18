/*
 * The constructor routes any GATT connection to this address into accept. sendHeartRate works only
 * after that connection and after the phone writes the enable value to the measurement's
 * descriptor.
 */
package app.zonal.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/**
 * STAND-IN, not a device: plays one Bluetooth heart-rate strap on Robolectric's Bluetooth shadows,
 * for tests only. It switches the phone's radio on, answers a scan with a named strap advertising
 * the Heart Rate service (0x180D), accepts the GATT connection with the Heart Rate Measurement
 * (0x2A37, CCCD 0x2902) and Battery Level (0x180F/0x2A19) characteristics, and sends the
 * notifications it is told to.
 */
class StandInStrap(
    context: Context,
    val address: String = "C0:FF:EE:00:00:01",
    val name: String = "Stand-in HR",
    var rssi: Int = -55,
    /** Served as the one-byte Battery Level when the phone reads it. */
    var batteryPercent: Int = 80,
) {
    private val adapter: BluetoothAdapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    private var gatt: BluetoothGatt? = null
    private var measurement: BluetoothGattCharacteristic? = null

    /** Number of GATT connections the phone opened to this strap. */
    var connections = 0
        private set

    init {
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    /** Makes the strap show up in scans started from now on. */
    fun advertise() {
        val nameBytes = name.toByteArray()
        // Flags, the complete list of 16-bit services (0x180D) and the complete local name.
        val advertisement = byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18) +
            byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
        val result = ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(advertisement), rssi, 0L)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(result)
    }

    /** Sends one Heart Rate Measurement notification; false when the phone has not enabled them. */
    fun sendHeartRate(bpm: Int, contact: Boolean? = true): Boolean {
        val link = gatt ?: return false
        val characteristic = measurement ?: return false
        val enabled = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG).value
        if (!BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.contentEquals(enabled)) return false
        // Flags: bit 0 for a 16-bit value, bits 1-2 the contact status (11 contact, 10 none, 00 not supported).
        val contactBits = when (contact) {
            true -> 0x06
            false -> 0x04
            null -> 0x00
        }
        // Real straps may also send energy-expended and RR-interval fields (flag bits 3 and 4);
        // these packets never do, and they use the 16-bit little-endian form only above 255.
        val packet = if (bpm > 0xFF) {
            byteArrayOf((contactBits or 0x01).toByte(), (bpm and 0xFF).toByte(), (bpm shr 8).toByte())
        } else {
            byteArrayOf(contactBits.toByte(), bpm.toByte())
        }
        shadowOf(link).gattCallback.onCharacteristicChanged(link, characteristic, packet)
        return true
    }

    /** The strap goes out of range: the phone's link drops. */
    fun dropLink() {
        val link = gatt ?: return
        gatt = null
        shadowOf(link).notifyDisconnection(address)
    }

    private fun accept(link: BluetoothGatt) {
        connections++
        val heartRate = BluetoothGattService(HEART_RATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val characteristic = BluetoothGattCharacteristic(
            HEART_RATE_MEASUREMENT,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
        characteristic.addDescriptor(
            BluetoothGattDescriptor(
                CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
            ),
        )
        heartRate.addCharacteristic(characteristic)
        val battery = BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val level = BluetoothGattCharacteristic(
            BATTERY_LEVEL,
            BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
        // Fixed when the connection opens, so a later change to batteryPercent reaches the phone
        // only on the next connection, unlike a real strap's current level.
        level.value = byteArrayOf(batteryPercent.coerceIn(0, 100).toByte())
        battery.addCharacteristic(level)

        val shadow = shadowOf(link)
        shadow.addDiscoverableService(heartRate)
        shadow.addDiscoverableService(battery)
        shadow.allowCharacteristicNotification(characteristic)
        gatt = link
        measurement = characteristic
        shadow.notifyConnection(address)
    }

    private companion object {
        val HEART_RATE_SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val HEART_RATE_MEASUREMENT: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        val BATTERY_SERVICE: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        val BATTERY_LEVEL: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
    }
}
