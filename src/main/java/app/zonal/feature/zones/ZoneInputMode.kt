/*
 * Estimate and Manual are the two ways of supplying zones.
 */
package app.zonal.feature.zones

enum class ZoneInputMode {
    Estimate,
    Manual,
}
