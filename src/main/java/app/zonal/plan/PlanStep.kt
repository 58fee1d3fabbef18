package app.zonal.plan

/**
 * A leaf plan step.
 */
data class PlanStep(
    val label: String,
    val durationMs: Long,
    val targetZone: Int? = null,
    /** Pace setpoints in deci-km/h (0.1 km/h), for WALKING / RUNNING plans. */
    val speedDeciKmh: Int? = null,
    /** Machine setpoints, for ELLIPTICAL plans. */
    val rpm: Int? = null,
    val resistance: Int? = null,
    val note: String? = null,
)
