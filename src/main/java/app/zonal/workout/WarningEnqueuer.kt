/*
 * Function object passing each heart-rate warning and its intensity to the service's
 * enqueueWarning.
 */
package app.zonal.workout

import app.zonal.coaching.HrWarning

private class WarningEnqueuer(private val service: WorkoutService) : (HrWarning, Int) -> Unit {
    override fun invoke(warning: HrWarning, intensity: Int) = service.enqueueWarning(warning, intensity)
}
