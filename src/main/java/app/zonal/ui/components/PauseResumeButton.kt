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
import androidx.compose.ui.unit.dp
import app.zonal.R
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme

private val RoundDiameter = 64.dp
private val RoundIconSize = 28.dp

/**
 * Circular, surface-toned pause/resume action. Flips between a "Pause" icon
 * and a "Resume" icon based on [paused]. This component contributes color
 * (`surface` fill, `lineStrong` stroke, `ink` icon tint) and a `full` pill
 * shape; placement is left to the caller via [modifier].
 *
 * Icons are bundled drawables (`ic_pause`/`ic_play_arrow`), drawn at
 * [RoundIconSize] inside a [RoundDiameter] hit target.
 */
@Composable
fun PauseResumeButton(
    paused: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZonalTheme.colors
    val label = stringResource(if (paused) R.string.action_resume else R.string.action_pause)
    // The icon shows the action a tap will take, not the current state: while paused it shows
    // play, matching the "Resume" label.
    val icon = if (paused) R.drawable.ic_play_arrow else R.drawable.ic_pause
    // The caller's modifier comes first, so any padding or offset it adds sits outside the fill
    // and border.
    Box(
        modifier = modifier
            .size(RoundDiameter)
            .background(colors.surface, ZonalShapes.full)
            .border(1.dp, colors.lineStrong, ZonalShapes.full)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The clickable merges child semantics, so this description becomes the button's spoken
        // label and flips with the icon.
        Icon(
            painter = painterResource(icon),
            contentDescription = label,
            tint = colors.ink,
            modifier = Modifier.size(RoundIconSize),
        )
    }
}
