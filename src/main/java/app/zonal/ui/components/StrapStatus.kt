package app.zonal.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.zonal.R
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme

private val PillHeight = 32.dp
private val DotSize = 7.dp

// Pill start padding used when a leading status dot is present.
private val PillStartPadding = 10.dp

/**
 * Strap-presence control: a capsule on the surface color reading
 * "<colored dot> <label>". Off shows a dotless label (the remembered strap
 * name, or "Not connected"); Demo shows a dotless "Demo mode" label. A trailing
 * battery percent is shown on the connected state only. Inert unless [onClick]
 * is set (null = inert).
 *
 * @param batteryPercent trailing battery percent; rendered only when
 * [state] is [StrapState.Connected] and this is non-null.
 */
@Composable
fun StrapStatus(
    state: StrapState,
    modifier: Modifier = Modifier,
    name: String? = null,
    batteryPercent: Int? = null,
    onClick: (() -> Unit)? = null,
) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing

    // Demo and Off share a plain, dotless capsule (no neutral dot at all).
    // The live states each have their own dot: connected success, searching
    // inkFaint, reconnecting warning.
    val dotColor = when (state) {
        StrapState.Connected -> colors.success
        StrapState.Searching -> colors.inkFaint
        StrapState.Reconnecting -> colors.warning
        StrapState.Demo, StrapState.Off -> null
    }
    val label = when (state) {
        // Only a null name falls back to the unnamed label; a blank name is shown as given.
        StrapState.Connected -> name ?: stringResource(R.string.strap_unnamed)
        StrapState.Searching -> stringResource(R.string.strap_searching)
        StrapState.Reconnecting -> stringResource(R.string.strap_reconnecting)
        // A remembered-but-not-currently-connected strap names itself rather
        // than the generic "Not connected".
        StrapState.Off -> name?.takeIf { it.isNotBlank() }
            ?.let { stringResource(R.string.strap_remembered_off, it) }
            ?: stringResource(R.string.strap_not_connected)
        StrapState.Demo -> stringResource(R.string.settings_demo_mode)
    }
    // The battery text needs both conditions; a percent passed in any other state is ignored.
    val showBattery = state == StrapState.Connected && batteryPercent != null

    // With no onClick, no clickable modifier is added, so an inert control has no button role or
    // click indication.
    val clickModifier = onClick?.let { Modifier.clickable(role = Role.Button, onClick = it) } ?: Modifier

    // The click target sits on the outer box, which is at least space12 tall, so the tappable area
    // can be taller than the 32dp pill it centers.
    Box(
        modifier = modifier
            .heightIn(min = spacing.space12)
            .then(clickModifier),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .height(PillHeight)
                .background(colors.surface, ZonalShapes.full)
                .padding(start = if (dotColor == null) spacing.space3 else PillStartPadding, end = spacing.space3),
            horizontalArrangement = Arrangement.spacedBy(spacing.space2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (dotColor != null) {
                Box(
                    modifier = Modifier
                        .size(DotSize)
                        .clip(CircleShape)
                        .background(dotColor),
                )
            }
            // Held to one line with an ellipsis so a long strap name cannot grow the fixed-height
            // pill.
            Text(
                text = label,
                style = type.bodyS,
                color = colors.ink,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
            if (showBattery) {
                Text(
                    text = stringResource(R.string.strap_battery, batteryPercent),
                    style = type.data,
                    color = colors.inkMuted,
                )
            }
        }
    }
}
