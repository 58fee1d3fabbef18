/*
 * Renders the saved-workout history under a fixed title. The app container supplies the factory
 * for HistoryViewModel, and its workouts flow is collected with lifecycle awareness. Each emission
 * selects one of three states: nothing shown, an empty-list message, or a lazy list of HistoryRow
 * items. Private helpers turn a workout's day kind into labels, and its zone seconds into a list
 * for the row.
 */
package app.zonal.feature.history

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.zonal.R
import app.zonal.ZonalApplication
import app.zonal.stats.ZoneSeconds
import app.zonal.ui.components.HistoryRow
import app.zonal.ui.theme.ZonalTheme
import app.zonal.workout.WorkoutDateText
import app.zonal.workout.WorkoutDayKind
import app.zonal.workout.formatActiveDuration

/**
 * Lists the saved workouts. Tapping a row passes its id to [onOpenWorkout].
 */
@Composable
fun HistoryScreen(
    onOpenWorkout: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Requires the application object to be a ZonalApplication; any other application class makes
    // this cast throw.
    val container = (context.applicationContext as ZonalApplication).container
    // The ViewModel is kept by the nearest ViewModelStoreOwner, so the factory only builds it on
    // first use and recompositions reuse that instance.
    val viewModel: HistoryViewModel = viewModel(factory = container.historyViewModelFactory())
    val workouts by viewModel.workouts.collectAsStateWithLifecycle()

    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.canvas)
            .padding(horizontal = spacing.gutter),
    ) {
        Text(
            text = stringResource(R.string.nav_history),
            style = type.title,
            color = colors.ink,
            modifier = Modifier.padding(vertical = spacing.space3),
        )

        // Copied into a local val because a delegated property cannot be smart-cast, and the null
        // and isEmpty checks below rely on that cast.
        val list = workouts
        when {
            list == null -> {
                // Nothing loaded yet, so nothing is shown below the title.
            }

            list.isEmpty() -> {
                Text(
                    text = stringResource(R.string.empty_workouts),
                    style = type.body,
                    color = colors.inkMuted,
                )
            }

            else -> {
                // Weight gives the list only the height left under the title, so it scrolls inside
                // that space.
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // Keying by id keeps each row's identity when the list changes; LazyColumn
                    // rejects duplicate keys, so ids must be unique.
                    itemsIndexed(list, key = { _, item -> item.id }) { index, item ->
                        val dateLabel = workoutDateLabel(item.date)
                        // A workout with no plan falls back to the just-record label, which is
                        // then used both as the title and inside the meta text.
                        val planName = item.planName ?: stringResource(R.string.action_just_record)
                        // showDivider is true for every row but the last; with three workouts,
                        // indices 0 and 1 get dividers.
                        HistoryRow(
                            monthLabel = item.date.monthLabel,
                            dayOfMonth = item.date.dayOfMonth,
                            dateDescription = dateLabel,
                            relativeDay = relativeDayLabel(item.date),
                            title = planName,
                            demo = item.demo,
                            meta = stringResource(
                                R.string.history_meta,
                                formatActiveDuration(item.stats.activeDurationMs),
                                planName,
                            ),
                            averageBpm = item.stats.averageBpm,
                            zoneSeconds = item.stats.zones?.toZoneList(),
                            onClick = { onOpenWorkout(item.id) },
                            showDivider = index < list.lastIndex,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Always yields text, using the workout's written date for older days, so the row's date
 * description is never empty, unlike the relative label below.
 */
@Composable
private fun workoutDateLabel(date: WorkoutDateText): String = when (date.kind) {
    WorkoutDayKind.Today -> stringResource(R.string.date_today)
    WorkoutDayKind.Yesterday -> stringResource(R.string.date_yesterday)
    WorkoutDayKind.Dated -> date.written
}

/**
 * "Today" / "Yesterday" for recent dates, and null for older ones.
 */
@Composable
private fun relativeDayLabel(date: WorkoutDateText): String? = when (date.kind) {
    WorkoutDayKind.Today -> stringResource(R.string.date_today)
    WorkoutDayKind.Yesterday -> stringResource(R.string.date_yesterday)
    // Older workouts get no relative label, so the row is given null instead.
    WorkoutDayKind.Dated -> null
}

/**
 * Flattens [ZoneSeconds] into a list of the five zone values, zone 1 first.
 */
private fun ZoneSeconds.toZoneList(): List<Long> = listOf(zone1, zone2, zone3, zone4, zone5)
