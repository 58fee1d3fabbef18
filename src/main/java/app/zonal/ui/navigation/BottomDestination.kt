/*
 * Pairs a route string with label, icon and selected-icon resource ids.
 */
package app.zonal.ui.navigation

internal data class BottomDestination(
    val route: String,
    val labelRes: Int,
    val iconRes: Int,
    val selectedIconRes: Int,
)
