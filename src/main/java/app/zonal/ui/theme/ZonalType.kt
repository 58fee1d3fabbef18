package app.zonal.ui.theme

import androidx.compose.ui.text.TextStyle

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
