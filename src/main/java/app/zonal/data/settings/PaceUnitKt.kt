@file:JvmName("PaceUnitKt")

package app.zonal.data.settings

/** Parses the stored unit, defaulting to `KMH` for missing or corrupt values. */
fun paceUnitFromStored(stored: String?): PaceUnit =
    PaceUnit.entries.firstOrNull { it.name == stored } ?: PaceUnit.KMH
