package app.zonal.zones

/**
 * Estimates maximum heart rate from a birth year. Pure, so it has no Android or storage
 * dependencies.
 *
 * Two common estimates are provided:
 *
 *  - **Tanaka** ([MaxHrMethod.TANAKA]): `208 - 0.7 × age`, rounded to the nearest whole bpm.
 *    It is fractional by age, so it is rounded here.
 *  - **The legacy 220 formula** ([MaxHrMethod.AGE_220]): `220 - age`.
 *
 * [MaxHrMethod.MANUAL] is not estimated at all: the user enters a maximum directly, and passing it
 * here throws. Check such a value with [validateManualMaxHr] and use it as typed.
 */
fun estimateMaxHr(
    birthYear: Int,
    currentYear: Int,
    method: MaxHrMethod,
): Int {
    // Age is a plain year difference, so before the birthday it is one year higher than the true
    // age.
    val age = currentYear - birthYear
    return when (method) {
        MaxHrMethod.TANAKA -> roundTanaka(age)
        MaxHrMethod.AGE_220 -> 220 - age
        MaxHrMethod.MANUAL ->
            throw IllegalArgumentException(
                "A manual max heart rate is entered directly and is not estimated",
            )
    }
}

/**
 * Round to the nearest integer with exact integer arithmetic, so the result never drifts with
 * floating point.
 */
private fun roundTanaka(age: Int): Int {
    // 208 - 0.7a == (2080 + 5 - 7a) / 10, exact; round half up.
    val numerator = 2080 + 5 - 7 * age
    // Integer division truncates, which equals floor while the numerator is positive, as for ages
    // 10-100. Age 35: (2085 - 245) / 10 = 184, from exact 183.5.
    return numerator / 10
}

/**
 * Checks that a birth year yields an age between [MIN_AGE_YEARS] and [MAX_AGE_YEARS]. Returns an
 * error, or null when valid.
 */
fun validateBirthYear(
    birthYear: Int,
    currentYear: Int,
): ZoneError? {
    // Both ends are inclusive, so ages exactly 10 and 100 are accepted.
    val earliest = currentYear - MAX_AGE_YEARS
    val latest = currentYear - MIN_AGE_YEARS
    return if (birthYear in earliest..latest) null else ZoneError.BirthYearOutOfRange(birthYear, currentYear)
}

/**
 * Checks that an entered manual maximum heart rate is plausible.
 *
 * The bounds are deliberately generous: they exclude only values that cannot be a real maximum
 * heart rate (a swapped digit, a typo), not values that are unusual for the user.
 */
fun validateManualMaxHr(maxHr: Int): ZoneError? {
    // Inclusive: 100 and 230 themselves are valid.
    return if (maxHr in MIN_MANUAL_MAX_HR..MAX_MANUAL_MAX_HR) {
        null
    } else {
        ZoneError.ManualMaxHrOutOfRange(maxHr)
    }
}

/** Youngest accepted age, in years. */
const val MIN_AGE_YEARS: Int = 10

/** Oldest accepted age, in years. */
const val MAX_AGE_YEARS: Int = 100

/** Lowest plausible manual maximum heart rate, in bpm. */
const val MIN_MANUAL_MAX_HR: Int = 100

/** Highest plausible manual maximum heart rate, in bpm. */
const val MAX_MANUAL_MAX_HR: Int = 230
