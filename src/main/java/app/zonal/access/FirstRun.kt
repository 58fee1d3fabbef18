package app.zonal.access

/**
 * Decides whether to stamp first-seen, given what is already persisted (null = the field does not
 * exist yet). Once stamped, never overwritten.
 */
fun firstRunToWrite(
    storedFirstSeenAt: Long?,
    storedFirstSeenVersion: Long?,
    nowMillis: Long,
    versionCode: Long,
): FirstRunWrite? {
    // A stamped first-seen time means nothing is written again.
    if (storedFirstSeenAt != null) return null
    // An already stored version is kept; only a missing one takes the current code.
    return FirstRunWrite(nowMillis, storedFirstSeenVersion ?: versionCode)
}
