/*
 * Models the summary screen as one of three states; only Ready carries the saved workout figures
 * and its chart.
 */
package app.zonal.feature.summary

import app.zonal.workout.SavedWorkoutFigures

internal sealed interface SummaryUiState {
    data object Loading : SummaryUiState

    /** No saved workout to show. */
    data object Missing : SummaryUiState

    data class Ready(
        val workout: SavedWorkoutFigures,
        val chart: SummaryChart,
    ) : SummaryUiState
}
