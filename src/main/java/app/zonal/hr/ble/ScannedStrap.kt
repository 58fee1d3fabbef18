package app.zonal.hr.ble

/** A discovered BLE heart-rate strap. */
data class ScannedStrap(
    val address: String,
    val name: String?,
    val rssi: Int,
)

/**
 * Thresholds are inclusive: -60 dBm is Strong, -80 is Ok, and -81 is Weak.
 */
fun strapSignal(rssi: Int): StrapSignal = when {
    rssi >= STRONG_FROM_DBM -> StrapSignal.Strong
    rssi >= OK_FROM_DBM -> StrapSignal.Ok
    else -> StrapSignal.Weak
}

/**
 * Merges [address] into the list with its latest signal, sorted strongest first. Keeps a
 * previously seen name when a later advertisement arrives without one.
 */
fun upsertStrap(
    current: List<ScannedStrap>,
    address: String,
    name: String?,
    rssi: Int,
): List<ScannedStrap> {
    val previous = current.find { it.address == address }
    val resolved = ScannedStrap(
        address = address,
        name = name?.takeIf { it.isNotBlank() } ?: previous?.name,
        rssi = rssi,
    )
    // The old entry is removed so each address appears once. The address tie-break keeps
    // equal-RSSI straps in a stable order.
    return (current.filterNot { it.address == address } + resolved)
        .sortedWith(compareByDescending<ScannedStrap> { it.rssi }.thenBy { it.address })
}

private const val STRONG_FROM_DBM = -60
private const val OK_FROM_DBM = -80
