package app.zonal.zones

/** Formula used to estimate maximum heart rate. */
enum class MaxHrMethod {
    /** `208 - 0.7 × age`. */
    TANAKA,

    /** `220 - age`. */
    AGE_220,

    /**
     * A maximum heart rate the user entered directly rather than a population estimate. No formula
     * is applied; the number is used as typed, subject to range validation.
     */
    MANUAL,
}
