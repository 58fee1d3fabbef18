package app.zonal.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.zonal.R

/**
 * Zonal's type scale. Two families:
 *
 *  - **Geist** for readouts, display numbers, titles, body copy and buttons.
 *  - **Geist Mono** for micro labels and inline data readouts.
 *
 * Numeric roles (readout, display, data) use tabular figures (`fontFeatureSettings = "tnum"`)
 * so digits never shift as a live value changes.
 */
class ZonalType(
    /** Giant live-metric readout. Geist Light, tabular, tight. 112sp / 100sp lh, -0.045em. */
    val readout: TextStyle,
    /** Secondary numeric readout. Geist Light, tabular. 56sp / 60sp lh, -0.035em. */
    val display: TextStyle,
    /** Screen titles and panel headers. Geist Medium. 28sp / 34sp lh, -0.02em. */
    val titleL: TextStyle,
    /** Card titles. Geist Medium. 20sp / 26sp lh, -0.01em. */
    val title: TextStyle,
    /** Default body copy. Geist Regular. 16sp / 24sp lh. */
    val body: TextStyle,
    /** Secondary body / helper text. Geist Regular. 14sp / 20sp lh. */
    val bodyS: TextStyle,
    /** Buttons and text CTAs. Geist Medium. 16sp / 20sp lh, -0.005em. */
    val button: TextStyle,
    /** Micro labels / metric captions. Geist Mono Medium. 11sp / 14sp lh, 0.08em. */
    val label: TextStyle,
    /** Inline data readouts. Geist Mono Regular, tabular. 13sp / 18sp lh. */
    val data: TextStyle,
)

/** Geist — readouts, headlines, body and buttons. Light, regular and medium. */
private val GeistSans = FontFamily(
    Font(R.font.geist_light, FontWeight.Light),
    Font(R.font.geist_regular, FontWeight.Normal),
    Font(R.font.geist_medium, FontWeight.Medium),
)

/** Geist Mono — labels and `data` readouts. Regular + medium. */
private val GeistMono = FontFamily(
    Font(R.font.geist_mono_regular, FontWeight.Normal),
    Font(R.font.geist_mono_medium, FontWeight.Medium),
)

/** The production type scale. Theme-independent; one instance serves both colour modes. */
val DefaultZonalType = ZonalType(
    readout = sans(112.sp, 100.sp, FontWeight.Light, (-0.045).em).tabularFigures(),
    display = sans(56.sp, 60.sp, FontWeight.Light, (-0.035).em).tabularFigures(),
    titleL = sans(28.sp, 34.sp, FontWeight.Medium, (-0.02).em),
    title = sans(20.sp, 26.sp, FontWeight.Medium, (-0.01).em),
    body = sans(16.sp, 24.sp, FontWeight.Normal),
    bodyS = sans(14.sp, 20.sp, FontWeight.Normal),
    button = sans(16.sp, 20.sp, FontWeight.Medium, (-0.005).em),
    label = mono(11.sp, 14.sp, FontWeight.Medium, 0.08.em),
    data = mono(13.sp, 18.sp, FontWeight.Normal).tabularFigures(),
)

/**
 * Material 3 typography aligned to the Zonal scale, so any stray M3 component that forgets a style
 * still lands on-brand.
 */
val ZonalTypography = Typography(
    displayLarge = DefaultZonalType.display,
    displayMedium = DefaultZonalType.display,
    displaySmall = DefaultZonalType.titleL,
    headlineLarge = DefaultZonalType.titleL,
    headlineMedium = DefaultZonalType.titleL,
    headlineSmall = DefaultZonalType.title,
    titleLarge = DefaultZonalType.title,
    titleMedium = DefaultZonalType.button,
    titleSmall = DefaultZonalType.bodyS,
    bodyLarge = DefaultZonalType.body,
    bodyMedium = DefaultZonalType.bodyS,
    bodySmall = DefaultZonalType.data,
    labelLarge = DefaultZonalType.button,
    labelMedium = DefaultZonalType.label,
    labelSmall = DefaultZonalType.label,
)

/**
 * The type scale the active [ZonalTheme] provides. One static default serves both colour modes.
 */
val LocalZonalType: ProvidableCompositionLocal<ZonalType> = staticCompositionLocalOf { DefaultZonalType }

/** Apply tabular figures to any style so live digits don't shift as they update. */
fun TextStyle.tabularFigures(): TextStyle = copy(fontFeatureSettings = "tnum")

/** The function form of [TextStyle.tabularFigures]; its own JVM name keeps the two apart. */
@JvmName("tabularFiguresOf")
fun tabularFigures(style: TextStyle): TextStyle = style.tabularFigures()

/**
 * `tracking` is in em, so it scales with `size`. For example, readout's -0.045em at 112sp is about
 * -5.04sp per glyph. Omitting it leaves letterSpacing unspecified. GeistSans bundles only Light,
 * Normal and Medium, so any other weight falls back to Compose's font matching.
 */
private fun sans(size: TextUnit, line: TextUnit, weight: FontWeight, tracking: TextUnit = TextUnit.Unspecified) =
    TextStyle(fontFamily = GeistSans, fontSize = size, lineHeight = line, fontWeight = weight, letterSpacing = tracking)

/**
 * GeistMono bundles only Normal and Medium. For example, label's 0.08em at 11sp comes to about
 * 0.88sp of added spacing per glyph.
 */
private fun mono(size: TextUnit, line: TextUnit, weight: FontWeight, tracking: TextUnit = TextUnit.Unspecified) =
    TextStyle(fontFamily = GeistMono, fontSize = size, lineHeight = line, fontWeight = weight, letterSpacing = tracking)
