/*
 * Draws a themed pill-shaped button as a Row holding an optional icon and a text label. The
 * variant and size are first resolved against ZonalTheme into colors, height, horizontal padding,
 * text style and icon size, and then applied in one modifier chain. The order of that chain
 * matters. Alpha comes before background and border, so a disabled button dims its fill and
 * outline too. Clickable comes before padding, so the padded inset also takes taps.
 */
package app.zonal.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme

/**
 * Fixed heights for the two sizes, chosen by the size check below.
 */
private val NormalHeight = 56.dp
private val SmallHeight = 40.dp
/**
 * Opacity used for the whole button when enabled is false.
 */
private const val DISABLED_ALPHA = 0.38f

/**
 * The one Z-ONAL button at 3 variants × 2 sizes.
 *
 * `block` fills the container width. Disabled state greys the <b>whole
 * button</b> (alpha), never just the label.
 */
@Composable
fun ZonalButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ZonalButtonVariant = ZonalButtonVariant.Primary,
    size: ZonalButtonSize = ZonalButtonSize.Normal,
    block: Boolean = false,
    enabled: Boolean = true,
    @DrawableRes leadingIcon: Int? = null,
) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing

    val containerColor = when (variant) {
        ZonalButtonVariant.Primary -> colors.primary
        ZonalButtonVariant.Secondary -> colors.surface
        // A null container color tells the background step below to add no fill.
        ZonalButtonVariant.Quiet -> null
    }
    val contentColor = when (variant) {
        ZonalButtonVariant.Primary -> colors.onPrimary
        ZonalButtonVariant.Secondary, ZonalButtonVariant.Quiet -> colors.ink
    }

    val height = if (size == ZonalButtonSize.Small) SmallHeight else NormalHeight
    // Size is checked first, so a Small Quiet button gets space4 rather than space3. Only Normal
    // buttons tell Quiet (space3) apart from the other variants (space6).
    val horizontalPadding = when {
        size == ZonalButtonSize.Small -> spacing.space4
        variant == ZonalButtonVariant.Quiet -> spacing.space3
        else -> spacing.space6
    }
    // A Small label takes bodyS at Medium weight but copies the button style's letter spacing, so
    // both sizes track the same.
    val textStyle = if (size == ZonalButtonSize.Small) {
        type.bodyS.copy(fontWeight = FontWeight.Medium, letterSpacing = type.button.letterSpacing)
    } else {
        type.button
    }
    val iconSize = if (size == ZonalButtonSize.Small) spacing.space5 else spacing.space6
    val shape = ZonalShapes.full

    // Without block, the Row wraps its content width.
    val widthModifier = if (block) Modifier.fillMaxWidth() else Modifier
    // Disabled: grey the whole button, not only the label.
    Row(
        modifier = modifier
            .then(widthModifier)
            .height(height)
            .alpha(if (enabled) 1f else DISABLED_ALPHA)
            .then(
                if (containerColor != null) {
                    Modifier.background(containerColor, shape)
                } else Modifier,
            )
            .then(
                if (variant == ZonalButtonVariant.Secondary) {
                    // Only Secondary gets an outline. It uses the same shape as the fill, so the
                    // stroke follows the rounded edge.
                    Modifier.border(1.dp, colors.lineStrong, shape)
                } else Modifier,
            )
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = horizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(spacing.space2, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text label names the action. It is
        // tinted with contentColor so it matches the label.
        if (leadingIcon != null) {
            Icon(
                painter = painterResource(leadingIcon),
                contentDescription = null,
                tint = contentColor,
                modifier = Modifier.size(iconSize),
            )
        }
        Text(
            text = text,
            color = contentColor,
            style = textStyle,
        )
    }
}
