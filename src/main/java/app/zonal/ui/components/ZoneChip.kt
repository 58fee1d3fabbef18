package app.zonal.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import app.zonal.R
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme

private val ChipHeight = 28.dp
private val ChipGap = 6.dp
private val ChipStartPadding = 10.dp

/**
 * The HR-zone identifier chip: status-ink-on-soft `Z1`–`Z5` pill,
 * `radius-full`, `type.data`. Its children are merged into a single
 * semantics node; zone numbers/names come from string resources.
 *
 * **Always carries a leading colour dot AND the `Z#` number** — the zone
 * colour never travels alone. On a tinted Zone Field surface the chip uses the
 * neutral `surface` ground (`onZoneField = true`).
 *
 * @param zone the HR zone, 1..5.
 */
@Composable
fun ZoneChip(
    zone: Int,
    modifier: Modifier = Modifier,
    onZoneField: Boolean = false,
) {
    // Throws IllegalArgumentException for any zone outside 1..5. This check is what lets the
    // `else` branches below stand only for zone 5.
    require(zone in 1..5)
    val c = ZonalTheme.colors
    val t = ZonalTheme.type
    val s = ZonalTheme.spacing

    val palette = zonePalette(zone)
    // On a Zone Field the ground turns neutral, so the dot alone carries the zone colour.
    val ground = if (onZoneField) c.surface else palette.soft

    // mergeDescendants makes accessibility services read the dot, number and name as one node. The
    // dot itself contributes no text.
    Row(
        modifier = modifier
            .height(ChipHeight)
            .background(ground, ZonalShapes.full)
            .padding(start = ChipStartPadding, end = s.space3)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(ChipGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading colour dot — zone colour never travels alone.
        Box(
            Modifier
                .size(s.space2)
                .background(palette.dot, ZonalShapes.full),
        )
        Text(
            text = stringResource(R.string.zone_chip_number, zone),
            color = palette.ink,
            style = t.data.copy(fontWeight = FontWeight.Medium, letterSpacing = 0.04.em),
        )
        Text(
            text = stringResource(zoneNameRes(zone)),
            color = palette.ink,
            style = t.bodyS.copy(fontWeight = FontWeight.Medium),
        )
    }
}

@Composable
private fun zonePalette(zone: Int): ZonePalette {
    val c = ZonalTheme.colors
    return when (zone) {
        1 -> ZonePalette(c.z1Soft, c.z1Ink, c.z1)
        2 -> ZonePalette(c.z2Soft, c.z2Ink, c.z2)
        3 -> ZonePalette(c.z3Soft, c.z3Ink, c.z3)
        4 -> ZonePalette(c.z4Soft, c.z4Ink, c.z4)
        else -> ZonePalette(c.z5Soft, c.z5Ink, c.z5)
    }
}

/**
 * The `else` branch maps every value other than 1–4 to zone 5. That is correct here only because
 * ZoneChip rejects out-of-range zones before calling this.
 */
private fun zoneNameRes(zone: Int): Int = when (zone) {
    1 -> R.string.zone_name_1
    2 -> R.string.zone_name_2
    3 -> R.string.zone_name_3
    4 -> R.string.zone_name_4
    else -> R.string.zone_name_5
}
