package app.zonal.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.zonal.plan.TimelineStep
import app.zonal.ui.theme.ZonalTheme

/**
 * Inline, decorative run-profile of a compiled workout. Renders one segment per
 * [TimelineStep]: width ∝ the step's planned duration, height ∝ its target-zone intensity, colour
 * from the zone palette, so the *shape* of the session reads at a glance without reading any text.
 *
 * It is **decorative**: this bar clears its semantics and contributes no accessibility node
 * of its own. A static chart — it never animates.
 *
 * Renders nothing for an empty step list (a blank preview has no shape to read).
 *
 * @param steps the timeline steps to draw, in order.
 */
@Composable
fun WorkoutShapeBar(
    steps: List<TimelineStep>,
    modifier: Modifier = Modifier,
) {
    // Returning before the Row means an empty list takes no space at all, rather than leaving a
    // blank 26dp strip.
    if (steps.isEmpty()) {
        return
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(ProfileHeight)
            .clearAndSetSemantics { },
        horizontalArrangement = Arrangement.spacedBy(ProfileGap),
        verticalAlignment = Alignment.Bottom,
    ) {
        for (step in steps) {
            // Zones outside 1..5 are treated like a missing zone, so height and colour fall back
            // to the unzoned style together.
            val z = step.targetZone?.takeIf { it in 1..5 }
            // Modifier.weight rejects values that are not positive, so the 1ms floor also keeps
            // zero or negative durations from throwing. Example: steps of 600000ms and 300000ms
            // split the width left after the 2dp gaps 2:1.
            Box(
                modifier = Modifier
                    // Width ∝ planned duration — a weighted cell so a Row of mixed-width segments
                    // tiles its full width proportionally. Floored to 1 so no segment vanishes.
                    .weight(step.durationMs.coerceAtLeast(1L).toFloat())
                    .height(segmentHeight(z))
                    .background(segmentColor(z), SegmentShape),
            )
        }
    }
}

/**
 * Segment height ∝ zone intensity (a low ramp for the soft zones, tall spikes for the hard ones),
 * so the block structure reads as a silhouette. An unzoned (free) step sits at the low Z1 height.
 */
private fun segmentHeight(zone: Int?): Dp = when (zone) {
    // Heights top out at 26dp, equal to ProfileHeight, so a Z5 segment fills the bar exactly and
    // nothing is cut off.
    1 -> 8.dp
    2 -> 12.dp
    3 -> 17.dp
    4 -> 22.dp
    5 -> 26.dp
    else -> 8.dp
}

/** Zone-palette segment colour; an unzoned free step uses the sunken surface colour. */
@Composable
private fun segmentColor(zone: Int?): Color {
    val c = ZonalTheme.colors
    return when (zone) {
        1 -> c.z1
        2 -> c.z2
        3 -> c.z3
        4 -> c.z4
        5 -> c.z5
        else -> c.surfaceSunken
    }
}

/** Baseline height of the whole bar — the tallest (Z5) segment fills it, the rest bottom-align. */
private val ProfileHeight: Dp = 26.dp

/** Hairline gap between segments so adjacent blocks read as discrete steps, not one mass. */
private val ProfileGap: Dp = 2.dp

/** Subtly rounded segment ends. */
private val SegmentShape = RoundedCornerShape(3.dp)
