/*
 * Values for the session table's source column.
 */
package app.zonal.data.db

enum class SessionSource {
    BLE,
    SIMULATED,
}
