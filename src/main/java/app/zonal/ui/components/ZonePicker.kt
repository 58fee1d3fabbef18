package app.zonal.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em

import app.zonal.R
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme

private val ZoneButtonHeight = 44.dp
private val ZoneGap = 6.dp

/**
 * Zone picker — a row of five fixed-height buttons, one per zone, spanning the
 * full width, with a note line below.
 *
 * Each button is its zone's soft tint fill with the zone's ink numeral. Tapping
 * a zone selects it; tapping the selected zone deselects it.
 *
 * @param selected the chosen zone (1–5) or null.
 * @param note descriptive text shown below the row.
 */
@Composable
fun ZonePicker(
    selected: Int?,
    note: String,
    onSelect: (Int?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val space = ZonalTheme.spacing

    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(space.space2),
        modifier = modifier,
    ) {
        // Weighted buttons share the width left after four gaps: in a 360dp row each is (360 − 4 ×
        // 6) / 5 = 67.2dp wide.
        Row(
            horizontalArrangement = Arrangement.spacedBy(ZoneGap),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // A `selected` outside 1 to 5 matches no button, so none shows a ring.
            for (zone in 1..5) {
                val isSelected = selected == zone
                ZoneButton(
                    zone = zone,
                    selected = isSelected,
                    onClick = { onSelect(if (isSelected) null else zone) },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        Text(
            text = note,
            color = colors.inkMuted,
            style = type.data,
        )
    }
}

/**
 * A single zone button — soft fill, ink numeral, 2dp ink ring when it's the
 * selected zone. The zone's title is only exposed through the content
 * description, not shown on the button.
 */
@Composable
private fun ZoneButton(
    zone: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val shape = ZonalShapes.medium

    // Screen readers hear the number and title together, while the button shows only the numeral.
    val a11yLabel = stringResource(
        R.string.zone_picker_zone,
        zone,
        stringResource(zoneTitleRes(zone)),
    )

    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .height(ZoneButtonHeight)
            .background(zoneSoftColor(zone), shape)
            // Transparent ring at rest, ink ring when selected.
            .border(2.dp, if (selected) colors.ink else Color.Transparent, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics {
                // Inside the semantics block a bare `selected` means the parameter, so `this.` is
                // needed to set the semantics property from it.
                this.selected = selected
                contentDescription = a11yLabel
            },
    ) {
        Text(
            text = stringResource(R.string.zone_chip_number, zone),
            style = type.data.copy(
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.04.em,
            ),
            color = zoneInkColor(zone),
        )
    }
}

/** The soft tint fill of a zone (1–5). */
@Composable
fun zoneSoftColor(zone: Int): Color {
    val colors = ZonalTheme.colors
    return when (zone) {
        1 -> colors.z1Soft
        2 -> colors.z2Soft
        3 -> colors.z3Soft
        // Any value other than 1 to 4, including 0, 6 or negatives, falls through to zone 5's
        // tint.
        4 -> colors.z4Soft
        else -> colors.z5Soft
    }
}

/** The ink numeral colour of a zone (1–5). */
@Composable
fun zoneInkColor(zone: Int): Color {
    val colors = ZonalTheme.colors
    return when (zone) {
        1 -> colors.z1Ink
        2 -> colors.z2Ink
        3 -> colors.z3Ink
        // Values outside 1 to 4 fall through to zone 5's ink.
        4 -> colors.z4Ink
        else -> colors.z5Ink
    }
}

fun zoneTitleRes(zone: Int): Int = when (zone) {
    1 -> R.string.zone_name_1
    2 -> R.string.zone_name_2
    3 -> R.string.zone_name_3
    // Values outside 1 to 4 fall through to zone 5's title.
    4 -> R.string.zone_name_4
    else -> R.string.zone_name_5
}
