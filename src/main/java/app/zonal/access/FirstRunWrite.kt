package app.zonal.access

/** What to persist on first run. firstSeenVersion is preserved if already present. */
data class FirstRunWrite(val firstSeenAt: Long, val firstSeenVersion: Long)
