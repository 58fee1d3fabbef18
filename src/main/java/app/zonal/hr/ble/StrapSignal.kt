/*
 * Three signal tiers that strapSignal picks from fixed RSSI thresholds.
 */
package app.zonal.hr.ble

enum class StrapSignal { Strong, Ok, Weak }
