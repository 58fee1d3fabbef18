package app.zonal.ui.components

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.LineHeightStyle
import app.zonal.R
import app.zonal.coaching.HrWarning
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme
import kotlin.math.roundToInt
import kotlinx.coroutines.isActive

/**
 * The live heart-rate readout: the bpm number with its unit, a pulsing dot while a reading is
 * present, the zone chip and a status line below the number.
 *
 *  - reading:      the number in `ink` plus the pulse dot.
 *  - no reading:   [bpm] null or ≤ 0 shows the "unavailable" text in `inkFaint`, without the dot.
 *  - signal lost:  the zone chip is hidden and "reconnecting" text fills the status line.
 *  - coaching:     with both target bounds, the target range and, if [targetWarning] is set,
 *                  the above/below word in the warning colour.
 */
@Composable
fun Readout(
    bpm: Int?,
    zone: Int?,
    signalLost: Boolean = false,
    targetLowBpm: Int? = null,
    targetHighBpm: Int? = null,
    targetWarning: HrWarning? = null,
    modifier: Modifier = Modifier,
) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing

    // Only a positive value counts as a reading.
    val hasReading = bpm != null && bpm > 0
    val number = if (hasReading) bpm.toString() else stringResource(R.string.heart_rate_unavailable)

    // Centre the glyphs in the line box without trimming the font's top and bottom space.
    val numberStyle = type.readout.copy(
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.None,
        ),
    )

    Column(modifier = modifier.fillMaxWidth()) {
        // The dot's slot always takes its height, whether or not the dot is drawn.
        Box(
            modifier = Modifier.fillMaxWidth().height(spacing.space3),
            contentAlignment = Alignment.CenterEnd,
        ) {
            if (hasReading) {
                LivePulse(bpm = bpm)
            }
        }

        if (zone != null && !signalLost) {
            ZoneChip(zone = zone, modifier = Modifier.padding(top = spacing.space6), onZoneField = true)
        }

        // Must use the same condition as the chip above: a shorter gap under the chip, the larger
        // gap when there is no chip.
        Row(
            modifier = Modifier.padding(top = if (zone != null && !signalLost) spacing.space3 else spacing.space6),
            horizontalArrangement = Arrangement.spacedBy(spacing.space2),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                text = number,
                style = numberStyle,
                color = if (hasReading) colors.ink else colors.inkFaint,
                modifier = Modifier.alignByBaseline(),
            )
            Text(
                text = stringResource(R.string.unit_bpm),
                style = type.data,
                color = colors.inkMuted,
                modifier = Modifier.alignByBaseline(),
            )
        }

        // Status line under the number.
        when {
            // Signal loss takes priority, so the target range and warning are hidden while
            // reconnecting.
            signalLost -> Text(
                text = stringResource(R.string.signal_lost_reconnecting),
                style = type.data,
                color = colors.inkMuted,
                modifier = Modifier.padding(top = spacing.space2),
            )
            targetLowBpm != null && targetHighBpm != null -> Row(
                horizontalArrangement = Arrangement.spacedBy(spacing.space2),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(top = spacing.space2),
            ) {
                Text(
                    text = stringResource(R.string.target_heart_rate, targetLowBpm, targetHighBpm),
                    style = type.data,
                    color = colors.inkMuted,
                )
                // Any warning other than ABOVE shows the "below" text.
                if (targetWarning != null) {
                    Text(
                        stringResource(
                            if (targetWarning == HrWarning.ABOVE) R.string.target_above else R.string.target_below,
                        ),
                        style = type.bodyS,
                        color = colors.warning,
                    )
                }
            }
        }
    }
}

/**
 * The pulse dot: one scale pulse per beat at [bpm], repeated while the effect is active. The
 * loop lives in a [LaunchedEffect], so it is cancelled when the composable leaves or [bpm]
 * changes.
 */
@Composable
private fun LivePulse(bpm: Int) {
    val colors = ZonalTheme.colors
    val spacing = ZonalTheme.spacing
    // Not keyed on bpm, so the same Animatable carries across bpm changes; the snap at the start
    // of each beat resets it.
    val dot = remember { Animatable(1f) }
    // With system animations off the dot stays at rest size.
    val animate = ValueAnimator.areAnimatorsEnabled()
    // A change to either key restarts the loop with the new timing.
    LaunchedEffect(bpm, animate) {
        // Resets a dot left mid-pulse when animations are off.
        if (!animate) { dot.snapTo(1f); return@LaunchedEffect }
        // One beat in milliseconds, floored at 4 so both coerceIn ranges below stay non-empty;
        // below 3 the first range would be empty and coerceIn would throw. At 72 bpm: beatMs 833,
        // expandAt 99, contractAt 249.
        val beatMs = (60_000f / bpm).roundToInt().coerceAtLeast(4)
        // Keyframe times as percentages of the beat, clamped strictly inside 0..beatMs so they
        // stay distinct and ascending.
        val expandAt = (beatMs * 12 / 100).coerceIn(1, beatMs - 2)
        val contractAt = (beatMs * 30 / 100).coerceIn(expandAt + 1, beatMs - 1)
        // animateTo suspends for a whole beat, and cancelling the effect stops both the animation
        // and this loop.
        while (isActive) {
            // Every beat starts from rest size, even if a cancelled earlier effect left the
            // remembered dot mid-pulse.
            dot.snapTo(1f)
            // Starts and ends at 1f, so only the keyframes move the dot: up to 1.5x, back to 1x,
            // then rest for the remainder of the beat.
            dot.animateTo(
                1f,
                keyframes {
                    durationMillis = beatMs
                    1.5f at expandAt using LinearEasing
                    1f at contractAt using LinearEasing
                },
            )
        }
    }
    Box(
        modifier = Modifier
            .size(spacing.space2)
            .graphicsLayer { scaleX = dot.value; scaleY = dot.value }
            .background(colors.live, ZonalShapes.full),
    )
}
