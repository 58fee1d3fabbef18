package app.zonal.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.zonal.R
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme

/**
 * Mute / unmute control for the workout voice guidance. A 64dp circular toggle that flips the
 * voice announcements on or off. The state change is delegated to the caller, and the
 * [muted]-dependent content description names the action the tap will perform.
 *
 * @param muted current mute state — drives the volume glyph and the offered action.
 * @param onClick toggles mute; the caller flips its own state.
 */
@Composable
fun VoiceMuteButton(
    muted: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZonalTheme.colors
    // The action the button will perform, so TalkBack names the flip ("Mute voice" / "Unmute voice").
    val label: String = stringResource(
        if (muted) R.string.action_unmute_voice else R.string.action_mute_voice,
    )
    // Speaker glyph — crossed when muted, open when voice is on.
    val icon = if (muted) R.drawable.ic_volume_off else R.drawable.ic_volume_up
    // Order matters: size fixes the 64dp circle before the background and border are painted
    // inside it, and the border draws over the fill. clickable with Role.Button merges the Icon's
    // description into this single tappable node.
    Box(
        modifier = modifier
            .size(RoundDiameter)
            .background(colors.surface, ZonalShapes.full)
            .border(1.dp, colors.lineStrong, ZonalShapes.full)
            .clickable(
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The description names the action the next tap performs rather than the current state, so
        // a muted button is announced as the way to unmute.
        Icon(
            painter = painterResource(icon),
            contentDescription = label,
            modifier = Modifier.size(RoundIconSize),
            tint = colors.ink,
        )
    }
}

/** Diameter of the circular hit target. */
private val RoundDiameter: Dp = 64.dp

/** Glyph size inside the 64dp circle. */
private val RoundIconSize: Dp = 28.dp
