/*
 * Holds one screen snapshot: the saved settings, input mode, estimate method, current year, and a
 * preview that may be null.
 */
package app.zonal.feature.zones

import app.zonal.data.settings.ResolvedZones
import app.zonal.data.settings.ZoneSettings
import app.zonal.zones.MaxHrMethod

data class ZonesScreenState(
    val settings: ZoneSettings,
    val mode: ZoneInputMode,
    val estimateMethod: MaxHrMethod,
    val currentYear: Int,
    val preview: ResolvedZones?,
)
