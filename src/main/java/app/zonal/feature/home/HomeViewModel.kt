package app.zonal.feature.home

// Interval between freshness checks while the Home screen is shown.
private const val FRESHNESS_CHECK_MS = 500L

// How long a reading stays visible after it arrives.
private const val READING_STAYS_VISIBLE_MS = 2_000L
