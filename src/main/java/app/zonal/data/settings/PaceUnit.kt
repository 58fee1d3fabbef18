package app.zonal.data.settings

/**
 * Stored by name, so renaming a constant resets stored choices to KMH.
 */
enum class PaceUnit { KMH, MIN_PER_KM }

/** Parses the stored unit, defaulting to `KMH` for missing or corrupt values. */
fun paceUnitFromStored(stored: String?): PaceUnit =
    PaceUnit.entries.firstOrNull { it.name == stored } ?: PaceUnit.KMH
