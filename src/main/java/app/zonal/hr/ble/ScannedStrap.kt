package app.zonal.hr.ble

/** A discovered BLE heart-rate strap. */
data class ScannedStrap(
    val address: String,
    val name: String?,
    val rssi: Int,
)
