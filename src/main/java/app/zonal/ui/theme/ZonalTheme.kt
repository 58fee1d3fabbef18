package app.zonal.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Reads the current providers; outside them, colours fall back to the light palette.
 */
object ZonalTheme {
    val colors: ZonalColors
        @Composable
        @ReadOnlyComposable
        get() = LocalZonalColors.current

    val type: ZonalType
        @Composable
        @ReadOnlyComposable
        get() = LocalZonalType.current

    val spacing: ZonalSpacing
        @Composable
        @ReadOnlyComposable
        get() = LocalZonalSpacing.current
}
