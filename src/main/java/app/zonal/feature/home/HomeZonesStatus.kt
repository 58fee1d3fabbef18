package app.zonal.feature.home

/**
 * Heart-rate zone readiness for the Home screen: whether the settings have
 * loaded, and the configured maximum heart rate, if any.
 */
data class HomeZonesStatus(
    val loaded: Boolean = false,
    val maxHr: Int? = null,
)
