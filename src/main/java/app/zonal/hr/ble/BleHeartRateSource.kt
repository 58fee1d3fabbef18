/*
 * Drives one GATT link to a heart-rate strap and republishes its notifications as HrReading
 * values, with connection state, device name, address and battery level as state flows. Each
 * attempt gets a fresh Link callback, and the link field names the live one. Every callback checks
 * link first, so events from a replaced or closed attempt are dropped. An attempt becomes
 * CONNECTED only after services are found and notifications are enabled; the battery is then read
 * once. A lost link is reopened with autoConnect only while a workout holds that same strap;
 * otherwise it ends DISCONNECTED.
 */
package app.zonal.hr.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import app.zonal.core.Clock
import app.zonal.hr.HeartRateSource
import app.zonal.hr.HrConnectionState
import app.zonal.hr.HrReading
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

internal val HEART_RATE_SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
private val HEART_RATE_MEASUREMENT: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
private val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
private val BATTERY_SERVICE: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
private val BATTERY_LEVEL: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")

/**
 * Readings from one Bluetooth heart-rate strap over GATT. [connect] and [disconnect] drive the
 * link; while a workout runs ([beginWorkout] to [endWorkout]) a dropped link is retried and shows
 * RECONNECTING.
 */
@SuppressLint("MissingPermission")
class BleHeartRateSource(
    private val context: Context,
    private val clock: Clock,
) : HeartRateSource {
    // SupervisorJob keeps one failed child from cancelling the scope; the only child here is the
    // connect timeout.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Guards link, timeoutJob, the hold fields and the state changes that go with them, since GATT
    // callbacks arrive on other threads than the caller's.
    private val lock = Any()

    // There is no replay. With no collector a reading is simply lost, and once 16 are waiting for
    // a slow collector, tryEmit drops the new one.
    private val _readings = MutableSharedFlow<HrReading>(extraBufferCapacity = 16)
    override val readings: Flow<HrReading> = _readings.asSharedFlow()
    private val _connectionState = MutableStateFlow(HrConnectionState.DISCONNECTED)
    override val connectionState: StateFlow<HrConnectionState> = _connectionState.asStateFlow()

    private val _deviceName = MutableStateFlow<String?>(null)
    val deviceName: StateFlow<String?> = _deviceName.asStateFlow()
    private val _deviceAddress = MutableStateFlow<String?>(null)
    val deviceAddress: StateFlow<String?> = _deviceAddress.asStateFlow()
    private val _batteryPercent = MutableStateFlow<Int?>(null)
    val batteryPercent: StateFlow<Int?> = _batteryPercent.asStateFlow()

    /** The callback of the live attempt; events from any older link are ignored. */
    private var link: Link? = null
    private var timeoutJob: Job? = null

    /** The strap a workout keeps, and whether a workout is running. */
    private var heldAddress: String? = null
    private var heldName: String? = null
    private var workoutActive = false

    /** Reconnects the held strap when its link is down. */
    override fun start() {
        // Without a held strap there is nothing to restart.
        val address = synchronized(lock) { heldAddress } ?: return
        // A CONNECTING or RECONNECTING link is left alone.
        if (_connectionState.value == HrConnectionState.DISCONNECTED) connect(address, heldName)
    }

    // The hold stays in place, so a later start reconnects the held strap.
    override fun stop() = disconnect()

    /**
     * Opens a link to [address]; ends DISCONNECTED when it is not up within [connectTimeoutMs].
     */
    fun connect(address: String, deviceName: String?, connectTimeoutMs: Long = 15_000L) {
        // Without a Bluetooth adapter the call returns and nothing changes.
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return
        // getRemoteDevice throws IllegalArgumentException for a string that is not a valid
        // Bluetooth address.
        val device = adapter.getRemoteDevice(address)
        val attempt = Link()
        synchronized(lock) {
            // Closing first unsets link, so the previous attempt's callbacks fail current() from
            // here on.
            closeLink()
            link = attempt
            _deviceAddress.value = address
            _deviceName.value = deviceName ?: device.name
            _batteryPercent.value = null
            _connectionState.value = HrConnectionState.CONNECTING
            // The timeout acts only if this attempt is still the live one and not yet CONNECTED.
            // With the default 15_000 ms, an attempt replaced at 10 s or connected at 12 s is left
            // alone.
            timeoutJob = scope.launch {
                delay(connectTimeoutMs)
                synchronized(lock) {
                    if (link === attempt && _connectionState.value != HrConnectionState.CONNECTED) {
                        closeLink()
                        _connectionState.value = HrConnectionState.DISCONNECTED
                    }
                }
            }
        }
        // connectGatt runs outside the lock; open then checks that the attempt is still live.
        open(device, attempt, autoConnect = false)
    }

    /** Drops the link on request; nothing is retried. */
    fun disconnect() {
        // The held address and the workout flag stay as they are.
        synchronized(lock) {
            closeLink()
            _deviceAddress.value = null
            _deviceName.value = null
            _batteryPercent.value = null
            _connectionState.value = HrConnectionState.DISCONNECTED
        }
    }

    /** Keeps [address] for the workout, connecting to it unless that link is already live. */
    fun holdStrap(address: String, name: String?) {
        synchronized(lock) {
            heldAddress = address
            heldName = name
        }
        // A live or pending link to the same address is kept; another address, or a link that is
        // down, gets a fresh connect.
        if (_deviceAddress.value != address || _connectionState.value == HrConnectionState.DISCONNECTED) {
            connect(address, name)
        }
    }

    // A retry also needs holdStrap's address to match the connected one, so both calls must have
    // happened before a drop for it to be retried.
    fun beginWorkout() {
        synchronized(lock) { workoutActive = true }
    }

    /** Ends the workout's hold; a link still being retried is given up. Safe to call twice. */
    fun endWorkout() {
        synchronized(lock) {
            workoutActive = false
            heldAddress = null
            heldName = null
            // A CONNECTED link stays up; only a link still being retried is closed.
            if (_connectionState.value == HrConnectionState.RECONNECTING) {
                closeLink()
                _connectionState.value = HrConnectionState.DISCONNECTED
            }
        }
    }

    private fun open(device: BluetoothDevice, attempt: Link, autoConnect: Boolean) {
        // The callback may run before connectGatt returns, so the link keeps its gatt itself too.
        val gatt = device.connectGatt(context, autoConnect, attempt, BluetoothDevice.TRANSPORT_LE)
        synchronized(lock) {
            // An attempt replaced while connectGatt ran has its new gatt closed at once.
            if (link === attempt) attempt.gatt = gatt else gatt?.close()
        }
    }

    /** Callers hold [lock]. */
    private fun closeLink() {
        // The timeout is cancelled even when no link is open.
        timeoutJob?.cancel()
        timeoutJob = null
        val old = link ?: return
        link = null
        // disconnect is followed by close, which releases the GATT client of the old attempt.
        old.gatt?.disconnect()
        old.gatt?.close()
    }

    private fun onLinkLost(lost: Link, gatt: BluetoothGatt) {
        val retry = synchronized(lock) {
            if (link !== lost) return
            // Example: the workout is active, AA is held and connected, and the state is
            // CONNECTED, so the link is retried as RECONNECTING. A first attempt that fails while
            // still CONNECTING ends DISCONNECTED, even mid-workout.
            val held = workoutActive && heldAddress != null && heldAddress == _deviceAddress.value
            val wasUp = _connectionState.value == HrConnectionState.CONNECTED ||
                _connectionState.value == HrConnectionState.RECONNECTING
            if (held && wasUp) {
                // The held strap is retried in the background until it answers or the workout ends.
                closeLink()
                link = Link()
                _batteryPercent.value = null
                _connectionState.value = HrConnectionState.RECONNECTING
                link
            } else {
                closeLink()
                _batteryPercent.value = null
                _connectionState.value = HrConnectionState.DISCONNECTED
                null
            }
        }
        // autoConnect waits for the strap to come back in range rather than failing after one
        // direct attempt.
        if (retry != null) open(gatt.device, retry, autoConnect = true)
    }

    private fun onMeasurement(value: ByteArray) {
        // Payloads the parser can't read are dropped.
        val measurement = HeartRateMeasurementParser.parse(value) ?: return
        // Both timestamps come from the clock at receipt, not from the strap.
        _readings.tryEmit(
            HrReading(
                bpm = measurement.bpm,
                elapsedRealtimeMs = clock.elapsedRealtimeMs(),
                wallClockMs = clock.wallClockMs(),
                contactState = measurement.sensorContact,
            ),
        )
    }

    /** GATT events of one connection attempt. */
    private inner class Link : BluetoothGattCallback() {
        /**
         * Written under the lock in open and again on a successful connect; closeLink uses it to
         * tear the attempt down.
         */
        var gatt: BluetoothGatt? = null

        private fun current(): Boolean = synchronized(lock) { link === this }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (!current()) return
            // Connected is not yet CONNECTED: that state is published only once notifications are
            // on.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                this.gatt = gatt
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                onLinkLost(this, gatt)
            }
        }

        @Suppress("DEPRECATION")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (!current()) return
            // A strap lacking the service, the characteristic or its config descriptor yields a
            // null config and is treated as lost.
            val measurement = gatt.getService(HEART_RATE_SERVICE)?.getCharacteristic(HEART_RATE_MEASUREMENT)
            val config = measurement?.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG)
            if (status != BluetoothGatt.GATT_SUCCESS || config == null ||
                !gatt.setCharacteristicNotification(measurement, true)
            ) {
                onLinkLost(this, gatt)
                return
            }
            // Writing ENABLE_NOTIFICATION_VALUE to the config descriptor asks the strap to send
            // measurement notifications.
            config.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            if (!gatt.writeDescriptor(config)) onLinkLost(this, gatt)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (!current()) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onLinkLost(this, gatt)
                return
            }
            // Checked again under the lock, since another thread may have replaced the link after
            // current() returned.
            synchronized(lock) {
                if (link !== this) return
                timeoutJob?.cancel()
                timeoutJob = null
                _connectionState.value = HrConnectionState.CONNECTED
            }
            // Notifications are on; one GATT operation at a time, so the battery is read after.
            gatt.getService(BATTERY_SERVICE)?.getCharacteristic(BATTERY_LEVEL)?.let { gatt.readCharacteristic(it) }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            // Notifications from other characteristics are ignored.
            if (current() && characteristic.uuid == HEART_RATE_MEASUREMENT) onMeasurement(value)
        }

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Android 12 delivers notifications here only.
            onCharacteristicChanged(gatt, characteristic, characteristic.value ?: return)
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) {
            // The battery level is one unsigned byte; masking with 0xFF turns a signed byte of -1
            // into 255.
            if (current() && status == BluetoothGatt.GATT_SUCCESS && characteristic.uuid == BATTERY_LEVEL && value.isNotEmpty()) {
                _batteryPercent.value = value[0].toInt() and 0xFF
            }
        }

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // A null value leaves the battery level unchanged.
            onCharacteristicRead(gatt, characteristic, characteristic.value ?: return, status)
        }
    }
}
