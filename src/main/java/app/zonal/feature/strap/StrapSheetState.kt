package app.zonal.feature.strap

import app.zonal.hr.ble.ScannedStrap

/**
 * Everything the strap bottom sheet can show.
 *
 * [Connecting], [NotFound] and [Connected] carry the strap's name, which may be null.
 */
sealed interface StrapSheetState {
    /** Bluetooth is off. */
    data object BluetoothOff : StrapSheetState

    /** A scan is running; [devices] holds the straps seen so far. */
    data class Searching(val devices: List<ScannedStrap>) : StrapSheetState

    /** Waiting before anything can be shown. */
    data object Waiting : StrapSheetState

    /** Scanning found no devices. */
    data object Empty : StrapSheetState

    /** A list of devices to pick from. */
    data class Results(val devices: List<ScannedStrap>) : StrapSheetState

    /** Connecting to a strap. */
    data class Connecting(val name: String?) : StrapSheetState

    /** The strap was looked for and not found. */
    data class NotFound(val name: String?) : StrapSheetState

    /** A connection attempt did not succeed. */
    data object CouldNotConnect : StrapSheetState

    /** A strap is connected. */
    data class Connected(val name: String?) : StrapSheetState
}
