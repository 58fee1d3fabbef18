/*
 * Shows the summary of one saved workout and lets the user export it as CSV or PDF. SummaryScreen
 * gets a SummaryViewModel from the application container, keyed by session id, and collects its
 * state. While loading it shows only the toolbar, a missing workout gets a short message, and a
 * ready workout gets SummaryContent, which stacks the figures, HeartRateCard, ZoneCard and the
 * export buttons. Export taps from the inline buttons and from the share sheet all go through
 * runExport, so they share one exporting flag, and a tap made while any export is still running is
 * dropped. totalLine and workoutDateLabel pick the localized strings for the text lines.
 */
package app.zonal.feature.summary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import app.zonal.R
import app.zonal.ZonalApplication
import app.zonal.stats.ZoneSeconds
import app.zonal.ui.components.HrChart
import app.zonal.ui.components.StatFigure
import app.zonal.ui.components.StatGroup
import app.zonal.ui.components.ZonalButton
import app.zonal.ui.components.ZonalButtonSize
import app.zonal.ui.components.ZonalButtonVariant
import app.zonal.ui.components.ZoneBar
import app.zonal.ui.components.ZoneBarStyle
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme
import app.zonal.workout.SavedWorkoutFigures
import app.zonal.workout.WorkoutDateText
import app.zonal.workout.WorkoutDayKind
import app.zonal.workout.formatActiveDuration
import app.zonal.workout.formatZoneTime

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The summary of a saved workout: a toolbar with a back arrow and, once the workout has loaded, a
 * share glyph that opens the CSV / PDF export sheet; below it the workout's figures, the
 * heart-rate chart, the time in zones and the export buttons. A workout that cannot be found
 * shows a short message instead.
 */
@Composable
fun SummaryScreen(
    sessionId: Long,
    showSaved: Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The application context must be a ZonalApplication, because the cast throws otherwise. Its
    // container supplies the view-model factory.
    val container = (LocalContext.current.applicationContext as ZonalApplication).container
    // The key holds the session id, so summaries of different sessions under the same owner get
    // separate view models, for example "summary-42" for session 42. The factory is used only when
    // no view model exists yet for that key.
    val vm: SummaryViewModel = viewModel(
        key = "summary-$sessionId",
        factory = container.summaryViewModelFactory(sessionId),
    )
    // Each new state the view model emits recomposes the screen. Collection pauses while the
    // lifecycle is below STARTED.
    val state by vm.state.collectAsStateWithLifecycle()
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing
    val context = LocalContext.current
    // This scope belongs to the composition. Leaving the screen cancels any running export, and
    // runExport's finally block then clears the exporting flag.
    val scope = rememberCoroutineScope()

    // Whether the export sheet is open, and a guard that is set while an export runs so that a
    // second tap in the meantime does nothing.
    var shareSheetOpen by remember { mutableStateOf(false) }
    // This is kept as a plain MutableState, not a delegated var, so runExport can read and write
    // it outside composition. No composable reads it, so toggling it never redraws the screen.
    val exporting = remember { mutableStateOf(false) }
    // These are remembered on vm, context and scope, so recomposition keeps the same lambda
    // instance. That lets the sheet's own remember(exportCsv) further down reuse its wrapper.
    val exportCsv: () -> Unit = remember(vm, context, scope) {
        { runExport(scope, exporting) { vm.exportCsv(context) } }
    }
    val exportPdf: () -> Unit = remember(vm, context, scope) {
        { runExport(scope, exporting) { vm.exportPdf(context) } }
    }

    // The toolbar row comes first. The state-dependent body below it takes the rest of the height
    // through weight(1f) and scrolls inside that space.
    Column(modifier = modifier.fillMaxSize().background(colors.canvas).navigationBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = spacing.space2),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 48-step touch box centres a smaller space6 icon, so the tap target is larger
            // than the glyph.
            Box(
                modifier = Modifier
                    .size(spacing.space12)
                    .clickable(role = Role.Button, onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_arrow_back),
                    contentDescription = stringResource(R.string.action_back),
                    modifier = Modifier.size(spacing.space6),
                    tint = colors.ink,
                )
            }
            // Sharing is offered only when there is a loaded workout to export; otherwise a
            // spacer keeps the toolbar balanced.
            if (state is SummaryUiState.Ready) {
                Box(
                    modifier = Modifier
                        .size(spacing.space12)
                        .clickable(
                            role = Role.Button,
                            onClick = { shareSheetOpen = true },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_ios_share),
                        contentDescription = stringResource(R.string.action_share_workout),
                        modifier = Modifier.size(spacing.space6),
                        tint = colors.ink,
                    )
                }
            } else {
                Spacer(Modifier.size(spacing.space12))
            }
        }
        // Binding state to current lets the Ready branch smart-cast. The delegated state property
        // cannot be smart-cast itself. In the Loading case nothing is drawn below the toolbar.
        when (val current = state) {
            SummaryUiState.Loading -> Unit
            SummaryUiState.Missing -> Text(
                text = stringResource(R.string.summary_missing),
                modifier = Modifier.padding(horizontal = spacing.gutter),
                color = colors.inkMuted,
                style = type.body,
            )
            is SummaryUiState.Ready -> SummaryContent(
                figures = current.workout,
                chart = current.chart,
                showSaved = showSaved,
                onExportCsv = exportCsv,
                onExportPdf = exportPdf,
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = spacing.gutter)
                    .padding(bottom = spacing.space8),
            )
        }
    }
    // The sheet needs both the open flag and a Ready state, because the export lambdas only make
    // sense for a loaded workout.
    if (shareSheetOpen && state is SummaryUiState.Ready) {
        // This is remembered without keys, since it only writes the screen's own shareSheetOpen
        // state.
        val dismiss = remember { { shareSheetOpen = false } }
        // The sheet closes before the export starts. The export then passes through the same
        // runExport guard as the inline buttons.
        val csv = remember(exportCsv) { { shareSheetOpen = false; exportCsv() } }
        val pdf = remember(exportPdf) { { shareSheetOpen = false; exportPdf() } }
        ExportSheet(dismiss = dismiss, onExportCsv = csv, onExportPdf = pdf)
    }
}

/**
 * The share sheet: a bottom sheet with `extraLargeTop` corners holding the CSV and PDF export
 * buttons.
 */
@Composable
private fun ExportSheet(
    dismiss: () -> Unit,
    onExportCsv: () -> Unit,
    onExportPdf: () -> Unit,
) {
    val colors = ZonalTheme.colors
    val spacing = ZonalTheme.spacing
    // A swipe down or a tap outside the sheet calls dismiss. A tonal elevation of 0 keeps the
    // container exactly colors.surface, with no elevation tint.
    ModalBottomSheet(
        onDismissRequest = dismiss,
        shape = ZonalShapes.extraLargeTop,
        containerColor = colors.surface,
        contentColor = colors.ink,
        tonalElevation = 0.dp,
        dragHandle = { BottomSheetDefaults.DragHandle(color = colors.inkFaint) },
    ) {
        // The two buttons stack vertically with a space3 gap, and extra bottom padding keeps them
        // clear of the sheet edge.
        Column(
            modifier = Modifier.padding(horizontal = spacing.gutter).padding(bottom = spacing.space6),
            verticalArrangement = Arrangement.spacedBy(spacing.space3),
        ) {
            ZonalButton(
                text = stringResource(R.string.action_export_csv),
                onClick = onExportCsv,
                variant = ZonalButtonVariant.Secondary,
                size = ZonalButtonSize.Small,
                leadingIcon = R.drawable.ic_table_view,
            )
            ZonalButton(
                text = stringResource(R.string.action_export_pdf),
                onClick = onExportPdf,
                variant = ZonalButtonVariant.Secondary,
                size = ZonalButtonSize.Small,
                leadingIcon = R.drawable.ic_description,
            )
        }
    }
}

/**
 * Lays out a loaded workout top to bottom: an optional "Saved" headline, the date line, the plan
 * name, the active time, the total line, the heart-rate figures under a rule, the chart card, the
 * zones card or a no-zones message, and two export buttons. The export callbacks come from
 * SummaryScreen, so these buttons and the sheet's buttons share one guard.
 */
@Composable
private fun SummaryContent(
    figures: SavedWorkoutFigures,
    chart: SummaryChart,
    showSaved: Boolean,
    onExportCsv: () -> Unit,
    onExportPdf: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing
    // The derived stats hold the durations, the heart-rate figures and the optional zone seconds
    // used below.
    val derived = figures.stats
    val placeholder = stringResource(R.string.heart_rate_unavailable)
    val bpmUnit = stringResource(R.string.unit_bpm)
    Column(modifier = modifier) {
        // The "Saved" headline, shown only right after a workout was saved.
        if (showSaved) {
            Text(
                text = stringResource(R.string.status_saved),
                modifier = Modifier.padding(top = spacing.space5),
                color = colors.ink,
                style = type.title,
            )
        }
        // The date line joins the day label with the time. Its top padding shrinks from space5 to
        // space2 when the Saved headline sits above it.
        Text(
            text = stringResource(
                R.string.summary_when,
                workoutDateLabel(figures.date),
                figures.date.time,
            ),
            modifier = Modifier.padding(top = if (showSaved) spacing.space2 else spacing.space5),
            color = colors.inkFaint,
            style = type.label,
        )
        Row(
            modifier = Modifier.padding(top = spacing.space2),
            horizontalArrangement = Arrangement.spacedBy(spacing.space2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A workout with no plan name shows the "just record" label instead.
            Text(
                text = figures.planName ?: stringResource(R.string.action_just_record),
                color = colors.ink,
                style = type.titleL,
            )
            // A demo workout carries a "Demo" label beside its name.
            if (figures.demo) {
                Text(
                    text = stringResource(R.string.label_demo),
                    color = colors.inkFaint,
                    style = type.label,
                )
            }
        }
        // The active time in display figures, with the "Active" unit on the digit baseline.
        Row(
            modifier = Modifier.padding(top = spacing.space6),
            horizontalArrangement = Arrangement.spacedBy(spacing.space2),
            verticalAlignment = Alignment.Top,
        ) {
            // alignByBaseline overrides the row's Top alignment for both texts. The large display
            // digits and the smaller unit therefore share a first baseline even though their
            // heights differ.
            Text(
                text = formatActiveDuration(derived.activeDurationMs),
                modifier = Modifier.alignByBaseline(),
                color = colors.ink,
                style = type.display,
            )
            Text(
                text = stringResource(R.string.unit_active),
                modifier = Modifier.alignByBaseline(),
                color = colors.inkMuted,
                style = type.data,
            )
        }
        // The total elapsed time, with the pause count when the workout was paused.
        Text(
            text = totalLine(figures),
            modifier = Modifier.padding(top = spacing.space2),
            color = colors.inkFaint,
            style = type.data,
        )

        // Average, max and min heart rate under a hairline rule; a missing figure shows the
        // placeholder without a unit.
        val stats = listOf(
            StatFigure(stringResource(R.string.label_avg_hr), derived.averageBpm?.toString() ?: placeholder, if (derived.averageBpm == null) null else bpmUnit),
            StatFigure(stringResource(R.string.label_max_hr), derived.maxBpm?.toString() ?: placeholder, if (derived.maxBpm == null) null else bpmUnit),
            StatFigure(stringResource(R.string.label_min_hr), derived.minBpm?.toString() ?: placeholder, if (derived.minBpm == null) null else bpmUnit),
        )
        // Modifier order sets the spacing. The first padding puts space6 above everything,
        // drawBehind then paints the rule at the top of what is left, and the inner padding adds
        // space5 between the rule and the figures.
        StatGroup(
            figures = stats,
            modifier = Modifier
                .padding(top = spacing.space6)
                .drawBehind {
                    // A hairline along the top edge, its stroke centred half a width below it.
                    val stroke = Hairline.toPx()
                    // At a density of 2.75, the 1dp stroke is 2.75 px and the line sits at y =
                    // 1.375. The stroke then spans 0 to 2.75 px and stays inside the drawn area.
                    drawLine(
                        color = colors.line,
                        start = Offset(0f, stroke / 2f),
                        end = Offset(size.width, stroke / 2f),
                        strokeWidth = stroke,
                    )
                }
                .padding(top = spacing.space5),
        )

        HeartRateCard(chart, modifier = Modifier.padding(top = spacing.space6))

        // Zone seconds are nullable. When they are absent, a message takes the place of the whole
        // zones card.
        val zones = derived.zones
        if (zones == null) {
            Text(
                text = stringResource(R.string.summary_no_zones),
                modifier = Modifier.padding(top = spacing.space4),
                color = colors.inkMuted,
                style = type.body,
            )
        } else {
            ZoneCard(zones, modifier = Modifier.padding(top = spacing.space4))
        }

        // The CSV and PDF export buttons, side by side.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = spacing.space4),
            horizontalArrangement = Arrangement.spacedBy(spacing.space3),
            verticalAlignment = Alignment.Top,
        ) {
            // Each button gets weight(1f), so the two split the row width equally, less the space3
            // gap.
            ZonalButton(
                text = stringResource(R.string.action_export_csv),
                onClick = onExportCsv,
                modifier = Modifier.weight(1f),
                variant = ZonalButtonVariant.Secondary,
                size = ZonalButtonSize.Small,
                leadingIcon = R.drawable.ic_table_view,
            )
            ZonalButton(
                text = stringResource(R.string.action_export_pdf),
                onClick = onExportPdf,
                modifier = Modifier.weight(1f),
                variant = ZonalButtonVariant.Secondary,
                size = ZonalButtonSize.Small,
                leadingIcon = R.drawable.ic_description,
            )
        }
    }
}

// ── the heart-rate card ─────────────────────────────────────────────────────────────────────────

/**
 * The heart-rate curve over the whole workout in a card of its own, headed by a `title` "Heart
 * rate" and the chart's axis units in `data`.
 */
@Composable
private fun HeartRateCard(chart: SummaryChart, modifier: Modifier = Modifier) {
    // Draws the chart card: a surface-coloured rounded column with a header row and the chart.
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing
    // The padding comes after background, so it insets the content inside the card rather than
    // outside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surface, ZonalShapes.large)
            .padding(start = spacing.space4, top = spacing.space5, end = spacing.space4, bottom = spacing.space4),
        verticalArrangement = Arrangement.spacedBy(spacing.space3),
    ) {
        // The header row is inset by another space1 so the title and the axis text sit slightly
        // inside the chart's edges.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = spacing.space1),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.summary_heart_rate),
                color = colors.ink,
                style = type.title,
            )
            Text(
                text = stringResource(R.string.chart_axes),
                color = colors.inkFaint,
                style = type.data,
            )
        }
        // Every chart input, including the active duration that sets the time span, comes from the
        // SummaryChart in the ready state.
        HrChart(
            samples = chart.samples,
            zones = chart.zones,
            events = chart.events,
            activeDurationMs = chart.activeDurationMs,
        )
    }
}

// ── the zones card ──────────────────────────────────────────────────────────────────────────────

/**
 * The time in zones: a title with the recorded total, the detailed stacked bar, and a note on the
 * time without signal when it exceeded [SIGNAL_LOST_NOTE_SECONDS].
 */
@Composable
private fun ZoneCard(seconds: ZoneSeconds, modifier: Modifier = Modifier) {
    val colors = ZonalTheme.colors
    val type = ZonalTheme.type
    val spacing = ZonalTheme.spacing
    // The total covers zones 1 to 5 only, not signalLost. For example, 600 + 1200 + 300 + 0 + 0
    // gives 1800 seconds recorded.
    val total = seconds.zone1 + seconds.zone2 + seconds.zone3 + seconds.zone4 + seconds.zone5
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surface, ZonalShapes.large)
            .padding(horizontal = spacing.space5, vertical = spacing.space6),
        verticalArrangement = Arrangement.spacedBy(spacing.space4),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.label_time_in_zones),
                color = colors.ink,
                style = type.title,
            )
            // The total time the zone figures sum to.
            Text(
                text = stringResource(R.string.summary_recorded, formatZoneTime(total)),
                color = colors.inkFaint,
                style = type.data,
            )
        }
        // The list is in zone order 1 to 5, and the bar draws the seconds in that order.
        ZoneBar(
            secondsInZones = listOf(
                seconds.zone1, seconds.zone2, seconds.zone3, seconds.zone4, seconds.zone5,
            ),
            style = ZoneBarStyle.Detailed,
        )
        // The comparison is strictly greater than, so exactly 30 seconds without signal shows no
        // note, while 31 does.
        if (seconds.signalLost > SIGNAL_LOST_NOTE_SECONDS) {
            Text(
                text = stringResource(R.string.summary_signal_lost, formatZoneTime(seconds.signalLost)),
                color = colors.inkFaint,
                style = type.data,
            )
        }
    }
}

/**
 * The total elapsed line: the total alone, or joined by the pause count when the workout was
 * paused once or more.
 */
@Composable
private fun totalLine(figures: SavedWorkoutFigures): String {
    // Unlike the headline figure, this line formats the total elapsed time, which includes pauses.
    val total = formatActiveDuration(figures.stats.totalElapsedMs)
    // A count of 0 gives the plain total and 1 gives the "paused once" wording. Every other value
    // goes to the branch that also passes the count as a format argument, so 3 pauses reads as the
    // total plus 3.
    return when (figures.pauseCount) {
        0 -> stringResource(R.string.summary_total, total)
        1 -> stringResource(R.string.summary_total_paused_once, total)
        else -> stringResource(R.string.summary_total_paused, total, figures.pauseCount)
    }
}

// ── export wiring ─────────────────────────────────────────────────────────────────────────────

private fun runExport(
    scope: CoroutineScope,
    exporting: MutableState<Boolean>,
    work: suspend () -> Unit,
) {
    // The check and the set both run on the thread that handles the tap, before launch. A second
    // tap then returns here until the finally block clears the flag.
    if (exporting.value) return
    exporting.value = true
    // The work runs in the screen's coroutine scope, so the tap handler returns at once while the
    // export is still going.
    scope.launch {
        try {
            work()
        } catch (cause: CancellationException) {
            // Cancellation is passed on; the guard is still cleared below.
            throw cause
        } catch (_: Exception) {
            // A failed export is ignored: the tap simply did nothing.
        } finally {
            // Clear the guard whatever happened, so the next tap exports again.
            exporting.value = false
        }
    }
}

// ── formatting ──────────────────────────────────────────────────────────────────────────────────

/** The localized day label in the date·time line above the plan name. */
@Composable
private fun workoutDateLabel(date: WorkoutDateText): String = when (date.kind) {
    // Today and Yesterday use localized words. Any other day uses the preformatted date.written
    // text.
    WorkoutDayKind.Today -> stringResource(R.string.date_today)
    WorkoutDayKind.Yesterday -> stringResource(R.string.date_yesterday)
    WorkoutDayKind.Dated -> date.written
}

/**
 * The threshold is in seconds, the same unit as ZoneSeconds.signalLost, and the zones card
 * compares against it.
 */
private const val SIGNAL_LOST_NOTE_SECONDS = 30L

/**
 * This is the width of the rule above the heart-rate figures. drawBehind converts it to pixels at
 * draw time.
 */
private val Hairline = 1.dp
