/*
 * Draws a workout interval card in Jetpack Compose. IntervalStep shows either a completion summary
 * or the live step header, the remaining time and the instruction. It hands the segment bar to
 * StepTimeline and the upcoming-step footer to NextStep. No state is kept between recompositions,
 * so the caller must pass fresh remainingMs and segment progress on each tick for the card to
 * advance. Colours, type and spacing are read from ZonalTheme inside each composable.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.zonal.R
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme
import app.zonal.workout.formatActiveDuration
import app.zonal.workout.formatZoneTime
import java.util.Locale

/**
 * TimelineShape both rounds each segment and clips the inner progress fill, so the fill keeps the
 * rounded ends of its segment.
 */
private val TimelineHeight = 6.dp
private val TimelineGap = 3.dp
private val TimelineShape = RoundedCornerShape(3.dp)

/**
 * The interval pacing instrument.
 *
 * Remaining step time is the dominant number. Once the workout is complete, the total elapsed
 * time is shown instead.
 *
 * The timeline is weighted by the planned step durations.
 */
@Composable
fun IntervalStep(
    complete: Boolean,
    elapsedMs: Long,
    label: String,
    position: Int,
    positionCount: Int,
    targetZone: Int?,
    remainingMs: Long,
    durationMs: Long,
    instruction: String?,
    segments: List<StepSegment>,
    nextLabel: String?,
    nextDurationMs: Long?,
    nextInstruction: String?,
    modifier: Modifier = Modifier,
) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing

    Column(
        modifier =
            modifier.fillMaxWidth()
                .background(colors.surface, ZonalShapes.large)
                .padding(spacing.space6),
        verticalArrangement = Arrangement.spacedBy(spacing.space4),
    ) {
        // When complete, the header, remaining time and instruction are replaced by the elapsed
        // total. The timeline is still drawn, but the NextStep footer is skipped.
        if (complete) {
            Text(stringResource(R.string.workout_complete), color = colors.ink, style = type.title)
            Text(formatActiveDuration(elapsedMs), color = colors.ink, style = type.display)
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label is uppercased with a fixed Locale.UK, so the result does not change
                // with the device locale. weight(1f) gives the label only the width the zone chip
                // leaves, and it ellipsizes on one line rather than pushing the chip out.
                Text(
                    text = stringResource(
                        R.string.step_position,
                        label.uppercase(Locale.UK),
                        position,
                        positionCount,
                    ),
                    color = colors.inkFaint,
                    style = type.label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    modifier = Modifier.weight(1f).padding(end = spacing.space3),
                )
                // A null targetZone means no chip, and the label alone fills the row.
                if (targetZone != null) {
                    ZoneChip(targetZone)
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom,
            ) {
                // Both texts use alignByBaseline so the large display number and the smaller data
                // text share a baseline despite their different font sizes.
                Text(
                    formatActiveDuration(remainingMs),
                    color = colors.ink,
                    style = type.display,
                    modifier = Modifier.alignByBaseline(),
                )
                Text(
                    stringResource(R.string.step_left_of, formatActiveDuration(durationMs)),
                    color = colors.inkMuted,
                    style = type.data,
                    modifier = Modifier.alignByBaseline(),
                )
            }

            // A null, empty or whitespace-only instruction hides the line entirely.
            if (!instruction.isNullOrBlank()) {
                Text(instruction, color = colors.ink, style = type.title)
            }
        }

        // An empty segment list skips the timeline, so no bar or accessibility summary is emitted.
        if (segments.isNotEmpty()) {
            StepTimeline(segments = segments, complete = complete)
        }

        if (!complete) {
            NextStep(
                nextLabel = nextLabel,
                nextDurationMs = nextDurationMs,
                nextInstruction = nextInstruction,
            )
        }
    }
}

@Composable
private fun StepTimeline(segments: List<StepSegment>, complete: Boolean) {
    val colors = ZonalTheme.colors
    // Count the steps reached so far for the accessibility summary. On completion every step
    // has happened; on a live step, the current step is included.
    val currentIndex = segments.indexOfFirst { it.phase == StepPhase.Current }
    // For example, five segments with Current at index 2 give shown = 3 of 5. If no segment is
    // Current, indexOfFirst returns -1 and all segments are counted.
    val shown = if (complete || currentIndex < 0) segments.size else currentIndex + 1
    val description = if (complete) {
        stringResource(R.string.workout_complete)
    } else {
        stringResource(R.string.step_timeline, shown, segments.size)
    }

    // Segments are weighted by planned duration rather than given equal widths, so the
    // timeline reflects how long each step really is.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .height(TimelineHeight)
                .semantics { contentDescription = description },
        horizontalArrangement = Arrangement.spacedBy(TimelineGap),
        verticalAlignment = Alignment.Top,
    ) {
        segments.forEach { segment ->
            val fill =
                when (segment.phase) {
                    StepPhase.Finished -> colors.inkFaint
                    // Current fills as it elapses.
                    StepPhase.Current, StepPhase.Future -> colors.surfaceSunken
                }
            // Compose rejects a weight that is not positive, so coerceAtLeast(1L) turns a zero or
            // negative duration into a tiny sliver instead of a crash. Durations of 60000 and
            // 30000 ms give a 2:1 width split.
            Box(
                modifier =
                    Modifier.weight(segment.durationMs.coerceAtLeast(1L).toFloat())
                        .fillMaxHeight()
                        .clip(TimelineShape)
                        .background(fill),
            ) {
                // Only the Current segment gets an inner fill. Progress is clamped to 0..1 so a
                // value out of range cannot draw past its segment, and zero progress draws no
                // inner box at all.
                if (segment.phase == StepPhase.Current && segment.progress > 0f) {
                    Box(
                        modifier =
                            Modifier.fillMaxHeight()
                                .fillMaxWidth(segment.progress.coerceIn(0f, 1f))
                                .background(colors.ink),
                    )
                }
            }
        }
    }
}

@Composable
private fun NextStep(nextLabel: String?, nextDurationMs: Long?, nextInstruction: String?) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing
    // The next step is named only when both its label and duration are known; otherwise
    // R.string.step_last is used. The duration is integer-divided to whole seconds first, so 90500
    // ms reaches formatZoneTime as 90.
    val summary =
        if (nextLabel != null && nextDurationMs != null) {
            stringResource(R.string.step_next, nextLabel, formatZoneTime(nextDurationMs / 1000))
        } else {
            stringResource(R.string.step_last)
        }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        // A 1 dp divider in the line colour separates the footer from the content above.
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(colors.line))
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = spacing.space4),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                summary,
                color = colors.inkMuted,
                style = type.bodyS,
                modifier = Modifier.weight(1f),
            )
            // The instruction needs a non-null label and non-blank text. It sits to the right of
            // the summary, which takes the remaining width through weight(1f).
            if (nextLabel != null && !nextInstruction.isNullOrBlank()) {
                Text(nextInstruction, color = colors.inkMuted, style = type.data, modifier = Modifier.padding(start = spacing.space3))
            }
        }
    }
}
