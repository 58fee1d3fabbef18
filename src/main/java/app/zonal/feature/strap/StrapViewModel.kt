package app.zonal.feature.strap

/** How long to look for a remembered strap before giving up. */
private const val FIND_REMEMBERED_STRAP_MS = 15_000L
