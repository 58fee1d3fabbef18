/*
 * Wraps the platform Bluetooth adapter in two cold flows. bluetoothEnabled registers a
 * state-change receiver for as long as it is collected and turns each broadcast into on or off.
 * scan starts a low-latency scan filtered on the Heart Rate service and folds every advertisement
 * into a growing list through upsertStrap. It emits that list until the collector leaves or the
 * timer closes the channel. Both look the adapter up afresh on each use.
 */
package app.zonal.hr.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.ParcelUuid
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/** How long one search for straps runs before it ends by itself. */
private const val SCAN_DURATION_MS = 10_000L

/** Finds heart-rate straps nearby and follows the Bluetooth radio. */
@SuppressLint("MissingPermission")
class BleScanner(private val context: Context) {
    /**
     * Looked up on every read rather than held; null where the system has no Bluetooth manager or
     * adapter.
     */
    private val adapter: BluetoothAdapter?
        get() = context.getSystemService(BluetoothManager::class.java)?.adapter

    fun isBluetoothEnabled(): Boolean = adapter?.isEnabled == true

    /** The radio's on/off state, starting with the current one. */
    fun bluetoothEnabled(): Flow<Boolean> = callbackFlow {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Any state other than STATE_ON counts as off, including turning on, turning off
                // and a missing extra read as ERROR.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                trySend(state == BluetoothAdapter.STATE_ON)
            }
        }
        context.registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        // Sent after registering, so a change in between is not lost; if a broadcast repeats this
        // value, distinctUntilChanged drops it.
        trySend(isBluetoothEnabled())
        awaitClose { context.unregisterReceiver(receiver) }
    }.distinctUntilChanged()

    /**
     * Straps advertising the Heart Rate service, strongest first; each emission is the whole list
     * so far. Ends after [SCAN_DURATION_MS]; cancelling the collector stops the scan.
     */
    fun scan(): Flow<List<ScannedStrap>> = callbackFlow {
        val scanner = adapter?.bluetoothLeScanner
        if (scanner == null) {
            // callbackFlow throws when its block returns while the channel is still open, so the
            // flow is closed first and completes with no emissions.
            close()
            return@callbackFlow
        }
        var found = emptyList<ScannedStrap>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val name = result.scanRecord?.deviceName ?: result.device.name
                found = upsertStrap(found, result.device.address, name, result.rssi)
                trySend(found)
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
            }

            override fun onScanFailed(errorCode: Int) {
                close()
            }
        }
        val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(HEART_RATE_SERVICE)).build())
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(filters, settings, callback)
        launch {
            delay(SCAN_DURATION_MS)
            // Closing the channel ends collection and runs awaitClose, which stops the scan.
            channel.close()
        }
        awaitClose { scanner.stopScan(callback) }
    }
}
