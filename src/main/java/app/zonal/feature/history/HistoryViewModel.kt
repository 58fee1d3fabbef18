package app.zonal.feature.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zonal.core.Clock
import app.zonal.data.WorkoutRepository
import app.zonal.data.db.SessionEventType
import app.zonal.workout.SavedWorkoutFigures
import app.zonal.workout.savedWorkoutFigures
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The workout history. Reads completed sessions with their persisted samples and pause events,
 * feeds them to [savedWorkoutFigures], and exposes the reviewable list (null until the first
 * list is built). The per-session mapping runs off the main dispatcher.
 */
class HistoryViewModel(
    private val repository: WorkoutRepository,
    private val clock: Clock,
) : ViewModel() {

    /**
     * Upstream stays collected for 5 seconds after the last subscriber leaves, so a short gap such
     * as a configuration change reuses the list instead of re-running every per-session query.
     */
    val workouts: StateFlow<List<SavedWorkoutFigures>?> =
        repository.observeCompletedSessions()
            .map { sessions ->
                sessions.map { session ->
                    val samples = repository.getSamples(session.id)
                    // Only PAUSE events are counted; other event types don't affect the figure.
                    val pauses = repository.getEvents(session.id).count { it.type == SessionEventType.PAUSE }
                    // The wall clock is read only when the session list emits, so time-dependent
                    // figures don't refresh on their own.
                    savedWorkoutFigures(session, samples, pauses, clock.wallClockMs())
                }
            }
            .flowOn(Dispatchers.IO)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
}
