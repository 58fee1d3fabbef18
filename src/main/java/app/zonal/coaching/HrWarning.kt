/*
 * Declares just two enum values, ABOVE and BELOW, with no behavior.
 */
package app.zonal.coaching

enum class HrWarning { ABOVE, BELOW }
