package app.zonal.feature.zones

/** Why a bounded whole-number entry was rejected. */
enum class NumberReject {
    NotAWholeNumber,
    /**
     * Given only when no extra digits within the limit could reach the range.
     */
    OutOfRange,
}
