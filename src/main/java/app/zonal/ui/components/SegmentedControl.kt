package app.zonal.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme

/**
 * This is a floor, not a fixed height: two-line labels make the segment taller.
 */
private val SegmentHeight = 44.dp

/**
 * A segmented control.
 *
 * A **track** of [ZonalColors.surfaceSunken] with a small even inset; each segment is an
 * equal-width slot. The **selected** segment is a raised, pill [ZonalShapes.full]-
 * shaped card with a soft low-alpha shadow, and its label is drawn in
 * [ZonalColors.ink]; unselected labels use a quieter ink.
 *
 * Segments wrap their labels to two lines and then ellipsize; [SegmentHeight] is the
 * *minimum* segment height, so a two-line segment is taller and the `Top`-aligned row
 * grows with it.
 *
 * The whole control is one [selectableGroup], and each segment exposes the radio
 * button role. A focused segment is outlined in [ZonalColors.focus].
 *
 * @param options the segment labels, in order.
 * @param selectedIndex index into [options] of the selected segment; out-of-range
 *   selects nothing.
 * @param onSelect called with the index of the segment the user picks, also when it
 *   is already selected.
 */
@Composable
fun SegmentedControl(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (index: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing
    val labelStyle = type.bodyS.copy(fontWeight = FontWeight.Medium)
    // Canvas luminance below 0.5 counts as a dark theme. A white canvas (1.0) is light and a black
    // canvas (0.0) is dark.
    val isDark = colors.canvas.luminance() < 0.5f
    // In dark themes the lifted card is surface nudged towards ink, so it still reads
    // as a step against the sunken track.
    val raised = if (isDark) lerp(colors.surface, colors.ink, 0.12f) else colors.surface
    val unselectedInk = if (isDark) colors.inkFaint else colors.inkMuted

    Row(
        modifier = modifier
            .fillMaxWidth()
            .selectableGroup()
            .background(colors.surfaceSunken, ZonalShapes.full)
            .padding(spacing.space1),
        horizontalArrangement = Arrangement.spacedBy(spacing.space1),
        verticalAlignment = Alignment.Top,
    ) {
        // With an empty options list, only the padded track is drawn. An out-of-range
        // selectedIndex leaves every segment unselected.
        options.forEachIndexed { index, label ->
            val selected = index == selectedIndex
            // Keyed by label, so if the label at this position changes, the segment gets a fresh
            // interaction source and drops any focus or press state from the old label.
            val interactionSource = remember(label) { MutableInteractionSource() }
            val focused by interactionSource.collectIsFocusedAsState()
            val pill = ZonalShapes.full

            // weight(1f) makes every segment equal width whatever its label. The border is always
            // applied and only turns visible on focus. Padding comes after selectable so the whole
            // segment, inset included, is the touch target.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = SegmentHeight)
                    .then(
                        if (selected) {
                            // The shadow comes before the background so it is drawn beneath the
                            // raised fill. Only the selected segment gets either.
                            Modifier
                                .shadow(
                                    elevation = 2.dp,
                                    shape = pill,
                                    ambientColor = colors.ink.copy(alpha = 0.08f),
                                    spotColor = colors.ink.copy(alpha = 0.05f),
                                )
                                .background(raised, pill)
                        } else {
                            // Unselected segments have no fill, so the sunken track shows through.
                            Modifier
                        },
                    )
                    .border(2.dp, if (focused) colors.focus else Color.Transparent, pill)
                    .selectable(
                        selected = selected,
                        interactionSource = interactionSource,
                        indication = ripple(),
                        role = Role.RadioButton,
                        onClick = remember(index, onSelect) { { onSelect(index) } },
                    )
                    .padding(horizontal = spacing.space2, vertical = spacing.space2),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    color = if (selected) colors.ink else unselectedInk,
                    style = labelStyle,
                    textAlign = TextAlign.Center,
                    // A label wraps to two lines, then ellipsizes.
                    softWrap = true,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
