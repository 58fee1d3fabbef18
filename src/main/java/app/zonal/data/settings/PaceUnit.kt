package app.zonal.data.settings

/**
 * Stored by name, so renaming a constant resets stored choices to KMH.
 */
enum class PaceUnit { KMH, MIN_PER_KM }
