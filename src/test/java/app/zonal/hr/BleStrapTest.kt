package app.zonal.hr

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.zonal.core.Clock
import app.zonal.hr.ble.BleHeartRateSource
import app.zonal.hr.ble.BleScanner
import app.zonal.hr.ble.ScannedStrap
import app.zonal.stubs.StandInStrap
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BleStrapTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * Frozen times mean every reading must carry 5 000 ms elapsed and this exact wall time.
     */
    private val clock = object : Clock {
        override fun elapsedRealtimeMs() = 5_000L
        override fun wallClockMs() = 1_700_000_005_000L
    }
    private lateinit var strap: StandInStrap

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        strap = StandInStrap(app, batteryPercent = 64)
    }

    @Test
    fun scanFindsTheStrapAndEndsByItself() = runTest {
        strap.advertise()
        val scanner = BleScanner(app)
        assertTrue(scanner.isBluetoothEnabled())
        // toList only returns because the scan completes on its own, and the last snapshot must
        // hold the strap exactly once.
        val snapshots = scanner.scan().toList()
        assertEquals(listOf(ScannedStrap(strap.address, strap.name, strap.rssi)), snapshots.last())
        // No scan callback is left registered, which shows the scan was stopped when it ended.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun bluetoothEnabledFollowsTheAdaptersStateBroadcasts() = runTest {
        val states = mutableListOf<Boolean>()
        // Collected on an unconfined dispatcher, so each emitted value reaches states as soon as
        // its broadcast is handled.
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { BleScanner(app).bluetoothEnabled().collect { states += it } }
        for (state in listOf(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON)) {
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
            // Idling the main looper delivers each broadcast before the next one is sent.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf(true, false, true), states)
    }

    @Test
    fun connectsReadsNotificationsAndDisconnects() = runTest {
        val source = BleHeartRateSource(app, clock)
        // No name is passed here, so the name checked below must come from the strap itself.
        source.connect(strap.address, deviceName = null)
        assertEquals(HrConnectionState.CONNECTED, source.connectionState.value)
        assertEquals(strap.name, source.deviceName.value)
        assertEquals(strap.address, source.deviceAddress.value)
        assertEquals(64, source.batteryPercent.value)

        // Collection starts before any notification is sent, so neither reading is missed.
        val readings = async(UnconfinedTestDispatcher(testScheduler)) { source.readings.take(2).toList() }
        assertTrue(strap.sendHeartRate(72))
        // A 300 bpm reading without contact is still handed on, even though SignalRules would
        // reject it.
        assertTrue(strap.sendHeartRate(300, contact = false))
        assertEquals(
            listOf(
                HrReading(72, 5_000L, 1_700_000_005_000L, SensorContact.DETECTED),
                HrReading(300, 5_000L, 1_700_000_005_000L, SensorContact.NOT_DETECTED),
            ),
            readings.await(),
        )

        source.disconnect()
        assertEquals(HrConnectionState.DISCONNECTED, source.connectionState.value)
        assertNull(source.deviceName.value)
        assertNull(source.batteryPercent.value)
        // The last GATT opened to the strap must be closed after disconnect.
        assertTrue(shadowOf(shadowOf(adapter.getRemoteDevice(strap.address)).bluetoothGatts.last()).isClosed)
    }

    @Test
    fun connectTimesOutToDisconnectedWhenNothingAnswers() = runBlocking {
        val source = BleHeartRateSource(app, clock)
        // Nothing answers at this address, so the state stays at CONNECTING until the timeout.
        source.connect("00:11:22:33:44:55", deviceName = "Gone", connectTimeoutMs = 100L)
        assertEquals(HrConnectionState.CONNECTING, source.connectionState.value)
        withTimeout(5_000L) { source.connectionState.first { it == HrConnectionState.DISCONNECTED } }
        assertTrue(shadowOf(shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55")).bluetoothGatts.last()).isClosed)
    }

    @Test
    fun aHeldStrapThatDropsIsRetriedOnlyDuringAWorkout() = runTest {
        val source = BleHeartRateSource(app, clock)
        val states = mutableListOf<HrConnectionState>()
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { source.connectionState.collect { states += it } }
        // Holding the strap connects it once, and beginning a workout makes a later drop count for
        // a retry.
        source.holdStrap(strap.address, strap.name)
        source.beginWorkout()
        strap.dropLink()
        // The drop during the workout brings exactly one reconnect, for two connections in all.
        assertEquals(2, strap.connections)
        assertEquals(HrConnectionState.CONNECTED, source.connectionState.value)

        source.endWorkout()
        // Ending the workout a second time changes nothing further.
        source.endWorkout()
        // With no workout running, this drop is not retried and the state ends at DISCONNECTED.
        strap.dropLink()
        assertEquals(2, strap.connections)
        assertEquals(
            listOf(
                HrConnectionState.DISCONNECTED, HrConnectionState.CONNECTING, HrConnectionState.CONNECTED,
                HrConnectionState.RECONNECTING, HrConnectionState.CONNECTED, HrConnectionState.DISCONNECTED,
            ),
            states,
        )
    }
}
