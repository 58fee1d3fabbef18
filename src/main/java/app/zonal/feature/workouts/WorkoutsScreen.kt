/*
 * Shows the Workouts tab by taking the plans view model and a feature flag from the application
 * container, then building a header and a plan area below it. The plans flow is collected as
 * lifecycle-aware state, so the screen recomposes when it emits. Below the header the branches run
 * in a set order: with the flag off nothing else is shown, a null list shows nothing, an empty
 * list shows a muted message, and otherwise the plans go to PlanCards.
 */
package app.zonal.feature.workouts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.zonal.R
import app.zonal.ZonalApplication
import app.zonal.feature.plans.PlanCards
import app.zonal.feature.plans.PlansViewModel
import app.zonal.plan.WorkoutPlan
import app.zonal.ui.components.ZonalButton
import app.zonal.ui.components.ZonalButtonSize
import app.zonal.ui.components.ZonalButtonVariant
import app.zonal.ui.theme.ZonalTheme

/**
 * Workouts tab: the owner's saved workout plans with a creation entry point.
 * The plan list and the "new" action are shown only when structured workouts are available.
 * Tapping a card reports the plan's id.
 */
@Composable
fun WorkoutsScreen(
    onNewPlan: () -> Unit,
    onOpenPlan: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The cast throws ClassCastException unless the application class is ZonalApplication.
    val container = (LocalContext.current.applicationContext as ZonalApplication).container
    // The factory is used only when no PlansViewModel exists yet in the current
    // ViewModelStoreOwner, so the same instance outlives recomposition.
    val plansViewModel: PlansViewModel = viewModel(
        factory = container.plansViewModelFactory(),
    )
    // Collection pauses while the lifecycle is below STARTED.
    val plans by plansViewModel.plans.collectAsStateWithLifecycle()
    val canUseStructuredWorkouts = container
        .featureAccess
        .canUseStructuredWorkouts
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing

    // The background comes before the scroll so it fills the whole screen, while the padding after
    // the scroll moves with the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.canvas)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = spacing.gutter)
            .padding(bottom = spacing.space4),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween puts the title at the start and the optional button at the far end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = spacing.space3),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.nav_workouts),
                style = type.title,
                color = colors.ink,
            )
            if (canUseStructuredWorkouts) {
                ZonalButton(
                    text = stringResource(R.string.action_new),
                    onClick = onNewPlan,
                    variant = ZonalButtonVariant.Quiet,
                    size = ZonalButtonSize.Small,
                    leadingIcon = R.drawable.ic_add,
                )
            }
        }

        if (!canUseStructuredWorkouts) {
            // Only the header is left when structured workouts are off.
            return@Column
        }

        // The local copy allows a smart cast, which a delegated property does not.
        val currentPlans = plans
        // A null list shows nothing under the header, unlike the empty case.
        if (currentPlans == null) return@Column
        if (currentPlans.isEmpty()) {
            Text(
                text = stringResource(R.string.empty_workouts),
                style = type.body,
                color = colors.inkMuted,
            )
            return@Column
        }

        // Keying on onOpenPlan gives PlanCards the same lambda instance until the callback
        // changes.
        val onPlanClick = remember(onOpenPlan) { { plan: WorkoutPlan -> onOpenPlan(plan.id) } }
        PlanCards(plans = currentPlans, onPlanClick = onPlanClick)
    }
}
