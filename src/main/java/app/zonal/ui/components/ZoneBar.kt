/*
 * Draws the seconds spent in five zones, either as one strip split in proportion to those seconds
 * or as five labelled rows. ZoneBar checks the list size, builds a spoken summary and picks a
 * layout by style. Both compact styles share CompactZoneBar and differ only in height, gap and
 * corner radius, while Detailed uses DetailedZoneBar. Both layouts take their colours from
 * zoneColors, matched to each zone by list position.
 */
package app.zonal.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.zonal.R
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme
import app.zonal.workout.formatZoneTime

private val CompactHistoryHeight = 4.dp
private val CompactHeaderHeight = 10.dp
private val CompactHistoryGap = 2.dp
private val CompactHeaderGap = 3.dp
private val CompactHistoryRadius = 2.dp
private val CompactHeaderRadius = 3.dp
/**
 * Minimum width asked of every compact segment that is drawn, so a zone with only a few seconds
 * still shows up next to a much longer one.
 */
private val CompactMinSegment = 3.dp
private val DetailedTrackHeight = 8.dp
private val DetailedTimeWidth = 52.dp

/** Displays the time spent in each of five zones in one of three styles. */
@Composable
fun ZoneBar(
    secondsInZones: List<Long>,
    style: ZoneBarStyle,
    modifier: Modifier = Modifier,
) {
    // Five entries are required because zoneBarDescription indexes 0..4 and zoneColors has five
    // colours. Any other size throws IllegalArgumentException.
    require(secondsInZones.size == 5)
    // The description is built here because stringResource is composable and cannot be called
    // inside the non-composable semantics lambda. It is built for every style, but only the
    // compact bars use it.
    val description = zoneBarDescription(secondsInZones)

    when (style) {
        ZoneBarStyle.Detailed -> DetailedZoneBar(secondsInZones, modifier)
        ZoneBarStyle.CompactHistory -> CompactZoneBar(
            secondsInZones, description, CompactHistoryHeight, CompactHistoryGap, CompactHistoryRadius, modifier,
        )
        ZoneBarStyle.CompactHeader -> CompactZoneBar(
            secondsInZones, description, CompactHeaderHeight, CompactHeaderGap, CompactHeaderRadius, modifier,
        )
    }
}

@Composable
private fun CompactZoneBar(
    secondsInZones: List<Long>,
    description: String,
    barHeight: Dp,
    gap: Dp,
    corner: Dp,
    modifier: Modifier,
) {
    val zoneColors = zoneColors()
    val segmentShape = RoundedCornerShape(corner)
    // The segments carry no text, so clearAndSetSemantics makes the whole strip read as one
    // summary of all five zones.
    Row(
        modifier
            .fillMaxWidth()
            .height(barHeight)
            .clearAndSetSemantics { contentDescription = description },
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top,
    ) {
        // Each segment's share of the width is its seconds over the total of the positive zones.
        // For example, [60, 0, 120, 0, 0] gives zone 1 one third and zone 3 two thirds of the
        // width left after one gap. Zero or negative zones get no box and no gap, and Row weights
        // must be positive. If every zone is zero, the row stays empty.
        secondsInZones.forEachIndexed { index, seconds ->
            if (seconds > 0) {
                Box(
                    Modifier
                        .weight(seconds.toFloat())
                        .widthIn(min = CompactMinSegment)
                        .fillMaxHeight()
                        .background(zoneColors[index], segmentShape),
                )
            }
        }
    }
}

@Composable
private fun DetailedZoneBar(secondsInZones: List<Long>, modifier: Modifier) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing
    val zoneColors = zoneColors()
    // The longest zone fills its whole track and the others scale against it. For example, [30,
    // 90, 0, 0, 0] gives fractions 0.33, 1, 0, 0, 0. The floor of 1 avoids dividing by zero when
    // every zone is zero, which leaves all fills empty.
    val maxSeconds = secondsInZones.maxOrNull()?.coerceAtLeast(1L) ?: 1L

    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.space3),
        horizontalAlignment = Alignment.Start,
    ) {
        secondsInZones.forEachIndexed { index, seconds ->
            val fraction = seconds.toFloat() / maxSeconds

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing.space3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Zones are numbered from 1, matching the numbers used in the description text.
                ZoneChip(index + 1)
                Box(
                    Modifier
                        .weight(1f)
                        .height(DetailedTrackHeight)
                        .background(colors.surfaceSunken, ZonalShapes.full),
                ) {
                    // The clamp keeps a negative count from giving a negative fill width.
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(fraction.coerceIn(0f, 1f))
                            .background(zoneColors[index], ZonalShapes.full),
                    )
                }
                // The shared minimum width makes every track end at the same x position, unless a
                // formatted time is wider than that minimum.
                Text(
                    text = formatZoneTime(seconds),
                    modifier = Modifier.widthIn(min = DetailedTimeWidth),
                    style = type.data,
                    color = colors.ink,
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}

@Composable
private fun zoneBarDescription(secondsInZones: List<Long>): String {
    // Each list index is paired with its one-based zone number, so index 0 is spoken as zone 1.
    val zoneDescriptions = listOf(
        stringResource(R.string.zone_time, 1, formatZoneTime(secondsInZones[0])),
        stringResource(R.string.zone_time, 2, formatZoneTime(secondsInZones[1])),
        stringResource(R.string.zone_time, 3, formatZoneTime(secondsInZones[2])),
        stringResource(R.string.zone_time, 4, formatZoneTime(secondsInZones[3])),
        stringResource(R.string.zone_time, 5, formatZoneTime(secondsInZones[4])),
    ).joinToString(separator = ", ")
    return stringResource(R.string.zone_bar_description, zoneDescriptions)
}

@Composable
private fun zoneColors(): List<Color> {
    val colors = ZonalTheme.colors
    // The order here sets the colour for each list index, from z1 at index 0 to z5 at index 4.
    return listOf(colors.z1, colors.z2, colors.z3, colors.z4, colors.z5)
}
