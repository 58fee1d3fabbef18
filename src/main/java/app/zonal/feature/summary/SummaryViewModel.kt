/*
 * Loads one stored workout session when created and publishes it to the summary screen as a
 * StateFlow that moves from Loading to either Ready or Missing. Repository reads run on the IO
 * dispatcher, and the result is then assigned back in viewModelScope. The CSV and PDF export
 * functions re-read the session, samples, steps and events on each call instead of reusing the
 * loaded state. Each export returns null when the session lookup finds nothing. The screen chart
 * and the PDF both turn step-start events into chart markers through the same shared helper.
 */
package app.zonal.feature.summary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.zonal.chart.ChartEvent
import app.zonal.chart.ChartEventType
import app.zonal.chart.ChartSample
import app.zonal.core.Clock
import app.zonal.data.WorkoutRepository
import app.zonal.data.db.SessionEventEntity
import app.zonal.data.db.SessionEventType
import app.zonal.data.db.SessionSource
import app.zonal.data.db.savedZones
import app.zonal.export.CsvExporter
import app.zonal.export.CsvSample
import app.zonal.export.CsvStep
import app.zonal.export.PdfSource
import app.zonal.export.PdfStepInput
import app.zonal.stats.StatSample
import app.zonal.stats.workoutStats
import app.zonal.workout.savedWorkoutFigures

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Feeds the summary screen from the repository, and assembles the CSV and PDF exports on demand.
 */
class SummaryViewModel(
    private val repository: WorkoutRepository,
    private val clock: Clock,
    private val sessionId: Long,
) : ViewModel() {

    /**
     * The state starts as Loading, and only the init block writes it, once.
     */
    private val _state = MutableStateFlow<SummaryUiState>(SummaryUiState.Loading)
    internal val state: StateFlow<SummaryUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            val ready = withContext(Dispatchers.IO) {
                val session = repository.getSession(sessionId) ?: return@withContext null
                val samples = repository.getSamples(sessionId)
                val events = repository.getEvents(sessionId)
                // Only PAUSE events are counted, so the events PAUSE, STEP_START and PAUSE give a
                // pauseCount of 2.
                val pauseCount = events.count { it.type == SessionEventType.PAUSE }
                SummaryUiState.Ready(
                    workout = savedWorkoutFigures(
                        session,
                        samples,
                        pauseCount,
                        clock.wallClockMs(),
                    ),
                    chart = SummaryChart(
                        samples.map { ChartSample(it.elapsedMs, it.bpm) },
                        session.savedZones(),
                        chartEvents(events),
                        session.activeDurationMs,
                    ),
                )
            }
            // This assignment runs outside withContext, so the state is set in the viewModelScope
            // context rather than on the IO dispatcher.
            _state.value = ready ?: SummaryUiState.Missing
        }
    }

    /** The CSV file name and text, or null if the session is gone. */
    suspend fun csvExport(): SummaryCsv? = withContext(Dispatchers.IO) {
        // A null session returns null, and no samples or steps are read.
        val session = repository.getSession(sessionId) ?: return@withContext null
        val samples = repository.getSamples(sessionId)
        val steps = repository.getSteps(sessionId)
        SummaryCsv(
            CsvExporter.fileName(session.startWallMs, session.timeZoneId),
            CsvExporter.text(
                session.id,
                session.timeZoneId,
                session.savedZones(),
                samples.map { CsvSample(it.elapsedMs, it.wallClockMs, it.bpm, it.stepIndex) },
                steps.map { CsvStep(it.stepIndex, it.label, it.targetZone) },
            ),
        )
    }

    /** Everything the PDF export needs to assemble, or null if the session is gone. */
    suspend fun pdfSource(): PdfSource? = withContext(Dispatchers.IO) {
        val session = repository.getSession(sessionId) ?: return@withContext null
        val samples = repository.getSamples(sessionId)
        val events = repository.getEvents(sessionId)
        val steps = repository.getSteps(sessionId)
        // When endWallMs is null, the start time is also passed as the end, so the wall-clock span
        // given to workoutStats is zero.
        val stats = workoutStats(
            samples.map { StatSample(it.elapsedMs, it.bpm) },
            session.savedZones(),
            session.activeDurationMs,
            session.startWallMs,
            session.endWallMs ?: session.startWallMs,
        )
        // The arguments are positional, so their order must match the PdfSource parameters. A step
        // with a null durationMs is exported with a duration of 0.
        PdfSource(
            session.planName,
            session.source == SessionSource.SIMULATED,
            session.exerciseType,
            session.startWallMs,
            session.timeZoneId,
            stats.activeDurationMs,
            stats.totalElapsedMs,
            stats.averageBpm,
            stats.maxBpm,
            stats.minBpm,
            stats.zones,
            session.savedZones(),
            samples.map { ChartSample(it.elapsedMs, it.bpm) },
            chartEvents(events),
            steps.map { PdfStepInput(it.label, it.durationMs ?: 0L, it.targetZone) },
        )
    }
}

/** Map the persisted step-start markers to chart events. */
private fun chartEvents(events: List<SessionEventEntity>): List<ChartEvent> = events.mapNotNull { event ->
    if (event.type != SessionEventType.STEP_START) return@mapNotNull null
    // Every event type other than STEP_START is dropped, and input order is kept. For example, a
    // PAUSE at 5000 ms and a STEP_START at 60000 ms yield a single marker at 60000 ms.
    ChartEvent(event.elapsedMs, ChartEventType.STEP_START)
}
