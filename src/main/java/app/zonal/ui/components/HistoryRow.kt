/*
 * Draws one past-workout entry for the History list. The left date tile shows either a
 * relative-day label or the month over the day number, and screen readers hear a single date
 * description for it. The middle column holds the title, an optional demo tag, the meta line and
 * an optional compact zone bar. The right column shows the average bpm or an unavailable text. An
 * optional hairline divider is drawn below the clickable area rather than inside it.
 */
package app.zonal.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.zonal.R
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme
import app.zonal.ui.theme.tabularFigures
import java.util.Locale

/**
 * These are minimum sizes only, because the tile uses widthIn and heightIn, so it can grow when
 * larger font scales need more room.
 */
private val DateTileWidth = 48.dp
private val DateTileHeight = 52.dp
private val Hairline = 1.dp

/**
 * Past-workout row for History: date tile, title, meta line, compact zone strip and average bpm.
 */
@Composable
fun HistoryRow(
    monthLabel: String,
    dayOfMonth: String,
    dateDescription: String,
    relativeDay: String?,
    title: String,
    demo: Boolean,
    meta: String,
    averageBpm: Int?,
    zoneSeconds: List<Long>?,
    onClick: () -> Unit,
    showDivider: Boolean,
    modifier: Modifier = Modifier,
) {
    val c = ZonalTheme.colors
    val t = ZonalTheme.type
    val s = ZonalTheme.spacing
    // A present relativeDay replaces the month label and is uppercased with a fixed locale, so the
    // result does not depend on the device locale. For example, "today" becomes "TODAY". A null
    // relativeDay shows monthLabel exactly as given, with no case change.
    val tileMonth = relativeDay?.uppercase(Locale.UK) ?: monthLabel
    // A null average swaps in the unavailable string, and the bpm unit label below is still shown.
    val bpmText = averageBpm?.toString()
        ?: stringResource(R.string.heart_rate_unavailable)

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Padding comes after clickable, so the press ripple and the touch target cover the padded
        // area too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button, onClick = onClick)
                .padding(vertical = s.space4),
            horizontalArrangement = Arrangement.spacedBy(s.space4),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Background comes before padding so the sunken fill spans the padding.
            // clearAndSetSemantics drops the two child Texts from accessibility, so a reader
            // announces only dateDescription instead of, for example, "TODAY" and then "12".
            Column(
                modifier = Modifier
                    .widthIn(min = DateTileWidth)
                    .heightIn(min = DateTileHeight)
                    .background(color = c.surfaceSunken, shape = ZonalShapes.medium)
                    .padding(horizontal = s.space1, vertical = s.space2)
                    .clearAndSetSemantics { contentDescription = dateDescription },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = tileMonth,
                    color = c.inkFaint,
                    maxLines = 1,
                    style = t.label,
                )
                Text(
                    text = dayOfMonth,
                    color = c.ink,
                    style = tabularFigures(
                        t.body.copy(fontWeight = FontWeight.Medium),
                    ),
                )
            }
            // The weight gives this column all width left over after the tile and the bpm column,
            // so long text is ellipsized here instead of pushing the bpm off screen.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(s.space1),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With the weight on the title, a long title is the part that shrinks, and the
                    // demo tag stays visible at the row end.
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        color = c.ink,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = t.body.copy(fontWeight = FontWeight.Medium),
                    )
                    if (demo) {
                        Text(
                            text = stringResource(R.string.label_demo),
                            modifier = Modifier.padding(start = s.space2),
                            color = c.inkFaint,
                            style = t.label,
                        )
                    }
                }
                // Tabular figures give digits equal widths, so numbers in the meta line line up
                // from row to row.
                Text(
                    text = meta,
                    color = c.inkMuted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = tabularFigures(t.bodyS),
                )
                // With no zone data the bar is left out entirely, and the column gets shorter.
                if (zoneSeconds != null) {
                    ZoneBar(
                        secondsInZones = zoneSeconds,
                        style = ZoneBarStyle.CompactHistory,
                        modifier = Modifier.padding(top = s.space1),
                    )
                }
            }
            // This column has no weight, so it takes only the width of its widest text, aligned to
            // the end.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End,
            ) {
                Text(
                    text = bpmText,
                    color = c.ink,
                    style = tabularFigures(t.title.copy(fontWeight = FontWeight.Normal)),
                )
                Text(
                    text = stringResource(R.string.unit_bpm),
                    color = c.inkMuted,
                    style = t.data,
                )
            }
        }
        // The divider sits outside the clickable Row, so it is neither padded nor part of the
        // touch target.
        if (showDivider) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(Hairline)
                    .background(color = c.line),
            )
        }
    }
}
