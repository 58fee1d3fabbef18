/*
 * Each spaceN step is N times 4dp (space12 is 48dp), and LocalZonalSpacing defaults to this same
 * object.
 */
package app.zonal.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp

object ZonalSpacing {
    val space1 = 4.dp
    val space2 = 8.dp
    val space3 = 12.dp
    val space4 = 16.dp
    val space5 = 20.dp
    val space6 = 24.dp
    val space8 = 32.dp
    val space12 = 48.dp
    val gutter = 20.dp
}

val LocalZonalSpacing = staticCompositionLocalOf { ZonalSpacing }
