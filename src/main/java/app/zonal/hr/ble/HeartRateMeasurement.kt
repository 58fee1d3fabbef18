package app.zonal.hr.ble

import app.zonal.hr.SensorContact

/** One parsed Heart Rate Measurement: [bpm] is null when the strap sent zero. */
data class HeartRateMeasurement(
    val bpm: Int?,
    val sensorContact: SensorContact,
)
