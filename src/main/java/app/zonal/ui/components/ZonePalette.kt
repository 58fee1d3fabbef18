package app.zonal.ui.components

import androidx.compose.ui.graphics.Color

/** Per-zone soft/ink/dot colour triplet for [ZoneChip]. */
internal data class ZonePalette(val soft: Color, val ink: Color, val dot: Color)
