/*
 * Renders one saved workout plan as a rounded card row, with a weighted text column on the left
 * and a fixed circular play tile on the right. The column stacks the plan name, the text from
 * planSummary, and a WorkoutShapeBar fed with the steps of the expanded plan. Colors, type styles
 * and horizontal spacing come from ZonalTheme. Vertical padding, gaps and the tile size are the
 * fixed dp values declared at the top. Clicks are handled only at the card level.
 */
package app.zonal.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.zonal.R
import app.zonal.plan.WorkoutPlan
import app.zonal.plan.expand
import app.zonal.plan.planSummary
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme

/**
 * Top and bottom padding are fixed here, whereas start and end padding come from the theme spacing
 * scale.
 */
private val PlanCardPaddingVertical = 18.dp
private val NameSummaryGap = 2.dp
private val SummaryBarGap = 14.dp
private val PlayButtonSize = 44.dp
private val PlayIconSize = 22.dp

/**
 * A saved workout plan: its name, a one-line summary, a [WorkoutShapeBar] of the expanded
 * steps, and a play tile.
 *
 * A Surface fill clipped to the large shape, no border.
 *
 * [onClick], when set, makes the whole card clickable with a button role. Null leaves the card
 * inert, for callers that only need it to render.
 */
@Composable
fun PlanCard(plan: WorkoutPlan, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing

    // Built as a separate modifier so it can be chained into the row with then(). When onClick is
    // null, the empty Modifier adds neither a ripple nor click semantics.
    val clickModifier =
        if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier
    // The order of the chain matters: clip comes before the click modifier so the press ripple
    // stays inside the rounded corners, and padding comes after it so the padded edge area also
    // responds to clicks.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(ZonalShapes.large)
                .background(colors.surface, ZonalShapes.large)
                .then(clickModifier)
                .padding(
                    start = spacing.space5,
                    end = spacing.space4,
                    top = PlanCardPaddingVertical,
                    bottom = PlanCardPaddingVertical,
                ),
        horizontalArrangement = Arrangement.spacedBy(spacing.space4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the column whatever width the tile and the space4 gap leave, so a long
        // name or summary is cut to one line with an ellipsis instead of pushing the tile off the
        // card.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                    text = plan.name,
                    style = type.body.copy(fontWeight = FontWeight.Medium),
                    color = colors.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            Text(
                    text = planSummary(plan),
                    style = type.data,
                    color = colors.inkMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = NameSummaryGap),
                )
            // The bar draws the result of expand(), so it receives the steps that expand()
            // produces rather than the plan's stored form.
            WorkoutShapeBar(plan.expand().steps, modifier = Modifier.padding(top = SummaryBarGap))
        }
        // The icon inside has a null contentDescription, so accessibility services do not announce
        // the tile on its own.
        Box(
            modifier =
                Modifier
                    .size(PlayButtonSize)
                    .background(colors.surfaceSunken, ZonalShapes.full),
            contentAlignment = Alignment.Center,
        ) {
            // Run this plan. The tile itself has no click handler.
            Icon(
                painter = painterResource(R.drawable.ic_play_arrow),
                contentDescription = null,
                tint = colors.ink,
                modifier = Modifier.size(PlayIconSize),
            )
        }
    }
}
