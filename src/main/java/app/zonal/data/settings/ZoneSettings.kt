/*
 * Turns stored zone settings into a maximum heart rate and zone set, returning null when the
 * chosen method lacks valid input.
 */
package app.zonal.data.settings

import app.zonal.zones.MaxHrMethod
import app.zonal.zones.ZoneSet
import app.zonal.zones.defaultZones
import app.zonal.zones.estimateMaxHr
import app.zonal.zones.validateBirthYear
import app.zonal.zones.validateManualMaxHr

data class ZoneSettings(
    val birthYear: Int? = null,
    val knownMaxHr: Int? = null,
    val method: MaxHrMethod = MaxHrMethod.TANAKA,
    val customBoundaries: ZoneSet? = null,
)

/**
 * Custom boundaries, when present, replace the defaults derived from max HR.
 */
fun resolveZones(
    settings: ZoneSettings,
    currentYear: Int,
): ResolvedZones? =
    when (settings.method) {
        MaxHrMethod.MANUAL -> {
            val value = settings.knownMaxHr
            // A manual value counts only when the validator returns null, meaning no error;
            // otherwise the whole result is null.
            value?.takeIf { validateManualMaxHr(it) == null }
        }
        MaxHrMethod.TANAKA, MaxHrMethod.AGE_220 -> {
            val year = settings.birthYear
            // Both estimate methods need a birth year that validates against currentYear; a
            // missing or rejected year yields null.
            if (year != null && validateBirthYear(year, currentYear) == null) {
                estimateMaxHr(year, currentYear, settings.method)
            } else {
                null
            }
        }
    }?.let { maxHr ->
        ResolvedZones(
            maxHr,
            settings.method,
            settings.customBoundaries ?: defaultZones(maxHr),
        )
    }
