/*
 * Stacks one PlanCard per plan in a column, spaced by the theme's space3 step, and each card's
 * click reports its own plan.
 */
package app.zonal.feature.plans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.zonal.plan.WorkoutPlan
import app.zonal.ui.components.PlanCard
import app.zonal.ui.theme.ZonalTheme

/** A vertical list of [PlanCard]s with a fixed vertical rhythm between them. */
@Composable
fun PlanCards(
    plans: List<WorkoutPlan>,
    modifier: Modifier = Modifier,
    onPlanClick: ((WorkoutPlan) -> Unit)? = null,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(ZonalTheme.spacing.space3)) {
        // With no onPlanClick, each card gets a null onClick; otherwise the lambda captures this
        // plan, so the card needs no argument.
        plans.forEach { plan ->
            PlanCard(plan = plan, onClick = onPlanClick?.let { click -> { click(plan) } })
        }
    }
}
