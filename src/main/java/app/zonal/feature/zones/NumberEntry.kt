package app.zonal.feature.zones

/**
 * Outcome of reading a text field meant as a bounded whole number. Separates "still typing" from
 * "committed out of range".
 */
sealed interface NumberEntry {
    data object Empty : NumberEntry
    /**
     * Out of range now, but more digits could still land within bounds.
     */
    data object Incomplete : NumberEntry
    data class Accepted(val value: Int) : NumberEntry
    data class Rejected(val reason: NumberReject) : NumberEntry
}
