/*
 * Bundles a maximum heart rate with its method and the resulting zones.
 */
package app.zonal.data.settings

import app.zonal.zones.MaxHrMethod
import app.zonal.zones.ZoneSet

data class ResolvedZones(val maxHr: Int, val method: MaxHrMethod, val zones: ZoneSet)
