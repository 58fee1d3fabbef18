package app.zonal.access

/** Feature grants; currently every feature is enabled. */
class FeatureAccess {
    /** Whether structured workout plans can be created, edited and saved. */
    val canUseStructuredWorkouts: Boolean = true

    /** Whether voice coaching is available. */
    val canUseVoiceCoaching: Boolean = true
}
