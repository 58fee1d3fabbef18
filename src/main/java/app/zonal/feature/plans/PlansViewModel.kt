/*
 * Publishes the repository's plans as a StateFlow that stays null while the example-plans flag is
 * false, by combining the two flows.
 */
package app.zonal.feature.plans

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zonal.data.PlanRepository
import app.zonal.plan.WorkoutPlan
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Plans list. The list is withheld (null) until the example plans are ready.
 */
class PlansViewModel(
    planRepository: PlanRepository,
    examplePlansReady: Flow<Boolean>,
) : ViewModel() {
    /**
     * Starts as null. Once ready turns true, each new plan list passes through. Upstream
     * collection stops 5 seconds after the last subscriber leaves.
     */
    val plans: StateFlow<List<WorkoutPlan>?> =
        combine(planRepository.plans(), examplePlansReady) { plans, ready ->
            plans.takeIf { ready }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
}
