package app.zonal.data.settings

import app.zonal.zones.MaxHrMethod
import app.zonal.zones.ZoneSet

/**
 * The defaults match the read path: nothing stored means TANAKA and no custom boundaries.
 */
data class ZoneSettings(
    val birthYear: Int? = null,
    val knownMaxHr: Int? = null,
    val method: MaxHrMethod = MaxHrMethod.TANAKA,
    val customBoundaries: ZoneSet? = null,
)
