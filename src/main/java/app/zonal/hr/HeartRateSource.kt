/*
 * Defines the contract every heart-rate source meets, the reading and connection types it
 * publishes, and the rule that decides whether a reading counts.
 */
package app.zonal.hr

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** A stream of heart-rate readings: a Bluetooth strap or the simulated one of demo mode. */
interface HeartRateSource {
    /** Hot: Home and a running workout may collect it at once. */
    val readings: Flow<HrReading>
    val connectionState: StateFlow<HrConnectionState>
    fun start()
    fun stop()
}

data class HrReading(
    val bpm: Int?,
    val elapsedRealtimeMs: Long,
    val wallClockMs: Long,
    val contactState: SensorContact,
)

enum class HrConnectionState { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING }

enum class SensorContact { DETECTED, NOT_DETECTED, NOT_SUPPORTED }

object SignalRules {
    /**
     * The range is inclusive: 250 passes and 251 fails. A sensor that doesn't support contact
     * detection still passes isValid.
     */
    private val plausibleBpm = 30..250

    /** False without skin contact or without a plausible bpm. */
    fun isValid(reading: HrReading): Boolean =
        reading.contactState != SensorContact.NOT_DETECTED && reading.bpm != null && reading.bpm in plausibleBpm
}
