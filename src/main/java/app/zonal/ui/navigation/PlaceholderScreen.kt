/*
 * Draws a full-size screen with the given title and a fixed empty-screen message, using theme
 * colors, type and spacing.
 */
package app.zonal.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import app.zonal.R
import app.zonal.ui.theme.ZonalTheme

@Composable
fun PlaceholderScreen(
    title: String,
    modifier: Modifier = Modifier,
) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing

    // Background comes before padding in the modifier chain, so the canvas color also fills the
    // horizontal gutters, and space4 separates the two texts.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.canvas)
            .padding(horizontal = spacing.gutter),
        verticalArrangement = Arrangement.spacedBy(spacing.space4),
    ) {
        // The column pads only horizontally, so this top padding keeps the title off the top edge.
        Text(text = title, style = type.title, color = colors.ink, modifier = Modifier.padding(top = spacing.space3))
        // The message is the same whatever the title is.
        Text(
            text = stringResource(R.string.empty_screen),
            style = type.body,
            color = colors.inkMuted,
        )
    }
}
