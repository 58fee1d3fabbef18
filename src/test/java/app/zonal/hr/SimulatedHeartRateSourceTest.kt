/*
 * Checks the simulated heart-rate source that drives demo mode. Once started it is connected at
 * once and emits one valid reading per virtual second along a rising script with small jitter, and
 * after stop it reports disconnected. Its clock reads the test scheduler's virtual time, so each
 * reading's elapsed and wall times can be checked exactly.
 */
package app.zonal.hr

import app.zonal.core.Clock
import app.zonal.hr.simulated.SimulatedHeartRateSource
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric, as runTest looks up Android's main dispatcher: run plainly and first in a JVM,
// that lookup would break the Robolectric tests after it.
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class SimulatedHeartRateSourceTest {
    @Test
    fun demoModeReadingsFlowOncePerSecondFromTheDefaultScript() = runTest {
        val clock = object : Clock {
            override fun elapsedRealtimeMs() = testScheduler.currentTime
            override fun wallClockMs() = 1_700_000_000_000L + testScheduler.currentTime
        }
        // Sharing testScheduler makes the source's one-second delays advance virtual time instead
        // of waiting.
        val source = SimulatedHeartRateSource(clock, dispatcher = StandardTestDispatcher(testScheduler))
        source.start()
        assertEquals(HrConnectionState.CONNECTED, source.connectionState.value)
        // take(3) ends collection after three readings, and stop is called only after that.
        val readings = source.readings.take(3).toList()
        source.stop()

        assertEquals(HrConnectionState.DISCONNECTED, source.connectionState.value)
        assertEquals(listOf(0L, 1_000L, 2_000L), readings.map { it.elapsedRealtimeMs })
        // Each wall time must be the fixed base plus its elapsed time, so both come from the same
        // clock reading.
        assertEquals(readings.map { 1_700_000_000_000L + it.elapsedRealtimeMs }, readings.map { it.wallClockMs })
        // The ramp starts 100, 102, 104, each within the ±2 jitter.
        listOf(100, 102, 104).zip(readings).forEach { (base, reading) ->
            assertTrue("${reading.bpm} near $base", reading.bpm!! in base - 2..base + 2)
            assertEquals(SensorContact.DETECTED, reading.contactState)
            assertTrue(SignalRules.isValid(reading))
        }
    }
}
