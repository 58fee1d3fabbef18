/*
 * Picks a light or dark Zonal palette, publishes it with the type and spacing tokens through
 * composition locals, and wraps content in MaterialTheme with a colour scheme built from that same
 * palette. Screens read tokens through the ZonalTheme object, whose getters only read those
 * locals, so they see the chosen palette only inside the content of a ZonalTheme call. The M3
 * scheme starts from the stock light or dark scheme and has its slots overwritten with Zonal
 * colours.
 */
package app.zonal.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * Each getter is a read-only composable returning the nearest provided value, so it can be called
 * only from composable code.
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

/**
 * The design system root. Screens read zone colours, type and spacing from the composition
 * locals provided here.
 *
 * [MaterialTheme] is still provided for the M3 defaults, but its palette is only ever fed from
 * the Zonal tokens below.
 *
 * Light or dark defaults to the system setting.
 */
@Composable
fun ZonalTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Only two fixed palettes exist; apart from this choice, darkTheme only selects the base M3
    // scheme in toColorScheme.
    val colors = if (darkTheme) DarkZonalColors else LightZonalColors

    // The same colors value feeds both the local and the M3 scheme, so ZonalTheme.colors and
    // MaterialTheme.colorScheme agree inside content.
    CompositionLocalProvider(
        LocalZonalColors provides colors,
        LocalZonalType provides DefaultZonalType,
        LocalZonalSpacing provides ZonalSpacing,
    ) {
        MaterialTheme(
            colorScheme = colors.toColorScheme(darkTheme),
            typography = ZonalTypography,
            shapes = ZonalMaterialShapes,
            content = content,
        )
    }
}

/** Maps the Zonal tokens onto Material 3's slots so M3 widgets that slip through stay on-brand. */
private fun ZonalColors.toColorScheme(dark: Boolean): ColorScheme {
    // The base scheme keeps its light or dark defaults for any ColorScheme slot not overridden
    // below.
    val base = if (dark) darkColorScheme() else lightColorScheme()
    // Most accent and container slots collapse onto ink, surfaceSunken and onPrimary. surfaceTint
    // is transparent, so tonal elevation adds no colour tint. scrim is ink at 32% alpha, and
    // errors use danger on z5Soft.
    return base.copy(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = surfaceSunken,
        onPrimaryContainer = ink,
        inversePrimary = canvas,
        secondary = ink,
        onSecondary = onPrimary,
        secondaryContainer = surfaceSunken,
        onSecondaryContainer = ink,
        tertiary = ink,
        onTertiary = onPrimary,
        tertiaryContainer = surfaceSunken,
        onTertiaryContainer = ink,
        background = canvas,
        onBackground = ink,
        surface = surface,
        onSurface = ink,
        surfaceVariant = surfaceSunken,
        onSurfaceVariant = inkMuted,
        surfaceTint = Color.Transparent,
        inverseSurface = ink,
        inverseOnSurface = canvas,
        error = danger,
        onError = onPrimary,
        errorContainer = z5Soft,
        onErrorContainer = danger,
        outline = lineStrong,
        outlineVariant = line,
        scrim = ink.copy(alpha = 0.32f),
        surfaceBright = surface,
        surfaceContainer = surfaceSunken,
        surfaceContainerHigh = surface,
        surfaceContainerHighest = surface,
        surfaceContainerLow = surfaceSunken,
        surfaceContainerLowest = canvas,
        surfaceDim = canvas,
        primaryFixed = primary,
        primaryFixedDim = inkMuted,
        onPrimaryFixed = onPrimary,
        onPrimaryFixedVariant = inkFaint,
        secondaryFixed = ink,
        secondaryFixedDim = inkMuted,
        onSecondaryFixed = onPrimary,
        onSecondaryFixedVariant = inkFaint,
        tertiaryFixed = ink,
        tertiaryFixedDim = inkMuted,
        onTertiaryFixed = onPrimary,
        onTertiaryFixedVariant = inkFaint,
    )
}
