package app.zonal.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.zonal.R
import app.zonal.ZonalApplication
import app.zonal.data.settings.RememberedStrap
import app.zonal.feature.permissions.nearbyDevicesGranted
import app.zonal.feature.plans.PlanCards
import app.zonal.feature.plans.PlansViewModel
import app.zonal.feature.strap.StrapSheet
import app.zonal.hr.HrConnectionState
import app.zonal.ui.components.StrapState
import app.zonal.ui.components.StrapStatus
import app.zonal.ui.components.ZonalButton
import app.zonal.ui.components.ZonalButtonSize
import app.zonal.ui.components.ZonalButtonVariant
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme
import app.zonal.ui.theme.tabularFigures
import app.zonal.workout.WorkoutDayKind
import app.zonal.workout.workoutDate

/**
 * Home: the live heart-rate readout with the strap pill, the Just record action, the Workouts
 * block, and the prompt for an unfinished workout.
 */
@Composable
fun HomeScreen(
  onJustRecord: () -> Unit,
  onStartPlan: (Long) -> Unit,
  onUnfinishedSaved: (Long) -> Unit,
  /** Called when the strap pill is tapped without the nearby-devices permission. */
  onRequestStrapPermission: () -> Unit,
  /** A one-shot request to open the strap sheet over Home. */
  openStrapSheet: Boolean,
  onStrapSheetOpened: () -> Unit,
  /** The Workouts block's "New": opens the plan editor for a new plan. */
  onNewPlan: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val context = LocalContext.current

  // The cast throws ClassCastException unless the application class is ZonalApplication.
  val container = (context.applicationContext as ZonalApplication).container
  // The model is scoped to the nearest ViewModelStoreOwner, so it and its flows survive
  // recomposition and configuration changes.
  val model: HomeViewModel = viewModel(factory = container.homeViewModelFactory())
  val bpm by model.bpm.collectAsStateWithLifecycle()
  val connection by model.strapConnection.collectAsStateWithLifecycle()
  val strapName by model.strapName.collectAsStateWithLifecycle()
  val battery by model.batteryPercent.collectAsStateWithLifecycle()
  val rememberedStrap by model.rememberedStrap.collectAsStateWithLifecycle()
  // Null until loaded; true shows the Demo pill, false the strap pill.
  val demoMode by model.demoMode.collectAsStateWithLifecycle()
  val zones by model.zonesStatus.collectAsStateWithLifecycle()

  // The plans feed the Workouts block below `Just record`.
  val plansViewModel: PlansViewModel = viewModel(factory = container.plansViewModelFactory())
  val plans by plansViewModel.plans.collectAsStateWithLifecycle()
  val showWorkouts = container.featureAccess.canUseStructuredWorkouts
  // With a workout recording, the Just record button returns to it and the unfinished prompt stays hidden.
  val recording by container.activeWorkout.recording.collectAsStateWithLifecycle()
  // The one unfinished workout (null = none) and the busy flag gating the prompt's buttons.
  val unfinished by model.unfinished.collectAsStateWithLifecycle()
  val recoveryBusy by model.recoveryBusy.collectAsStateWithLifecycle()

  // Tell the model when Home becomes visible or hidden; OnStart is replayed if already started.
  val lifecycleOwner = LocalLifecycleOwner.current
  DisposableEffect(lifecycleOwner, model) {
    val lifecycleObserver = LifecycleEventObserver { _, event ->
      when (event) {
        Lifecycle.Event.ON_START -> model.onVisible()
        Lifecycle.Event.ON_STOP -> model.onHidden()
        else -> Unit
      }
    }
    val lifecycle = lifecycleOwner.lifecycle
    lifecycle.addObserver(lifecycleObserver)
    // addObserver already delivers ON_START to a new observer when the owner is started, and this
    // line calls onVisible again, so onVisible must tolerate two calls in a row.
    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) model.onVisible()
    onDispose {
      lifecycle.removeObserver(lifecycleObserver)
      // The observer is removed first, so no later ON_STOP can arrive. Calling onHidden here marks
      // Home hidden when it leaves composition while still started. If ON_STOP already ran,
      // onHidden runs twice, so it must also tolerate repeats.
      model.onHidden()
    }
  }

  // The strap sheet on Home: opened by the strap pill below, or by an openStrapSheet request.
  var showStrapSheet by rememberSaveable { mutableStateOf(false) }
  // The effect is keyed on the flag, so it runs again only when the flag changes. Acknowledging
  // with onStrapSheetOpened lets the caller reset it, so the next true opens the sheet again.
  LaunchedEffect(openStrapSheet) {
    if (openStrapSheet) {
      showStrapSheet = true
      onStrapSheetOpened()
    }
  }

  val colors = ZonalTheme.colors
  val type = ZonalTheme.type
  val spacing = ZonalTheme.spacing
  // The readout enlarges the display style to 64sp with tight tracking.
  val bpmStyle =
    type.display.copy(fontSize = 64.sp, letterSpacing = (-0.04).em, lineHeight = 64.sp)
  // No reading shows the unavailable text, never a made-up number.
  val bpmText = bpm?.toString() ?: stringResource(R.string.heart_rate_unavailable)
  Column(
    modifier
      .fillMaxSize()
      .background(colors.canvas)
      .verticalScroll(rememberScrollState())
      .padding(horizontal = spacing.gutter)
      .padding(bottom = spacing.space4),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Wordmark left / strap pill right.
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(stringResource(R.string.app_name), color = colors.ink, style = type.title)
      // Comparing with true and false, rather than testing for truth, keeps the null loading state
      // apart, and that state draws no pill.
      if (demoMode == true) {
        // Demo outranks the strap: no name, battery or tap action.
        StrapStatus(
          state = StrapState.Demo,
        )
      } else if (demoMode == false) {
        val pillState = strapPillState(connection)
        StrapStatus(
          state = pillState,
          name = strapPillName(connection, strapName, rememberedStrap),
          batteryPercent = battery,
          onClick = {
            if (nearbyDevicesGranted(context)) {
              showStrapSheet = true
            } else {
              onRequestStrapPermission()
            }
          },
        )
      }
      // demoMode null = not yet loaded: render nothing.
    }

    // The sheet stays open until its own onDismiss clears the saveable flag, so it survives a
    // configuration change.
    if (showStrapSheet) {
      StrapSheet(onDismiss = { showStrapSheet = false })
    }

    Column(
      modifier = Modifier.padding(top = spacing.space8),
      verticalArrangement = Arrangement.spacedBy(spacing.space2),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(stringResource(R.string.label_heart_rate_now), color = colors.inkFaint, style = type.label)
      Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(spacing.space2),
      ) {
        // Both texts align by baseline, so the 64sp number and the smaller unit sit on one line.
        // This overrides the Row's top alignment for these two children.
        Text(bpmText, Modifier.alignByBaseline(), color = if (bpm == null) colors.inkFaint else colors.ink, style = bpmStyle)
        Text(stringResource(R.string.unit_bpm), Modifier.alignByBaseline(), color = colors.inkMuted, style = type.data)
      }

      // Shown once the zones status has loaded.
      if (zones.loaded) ZonesEstimateLine(maxHr = zones.maxHr)
    }

    // The same callback serves both labels, and the caller decides where it leads.
    ZonalButton(
      text = stringResource(
        if (recording) R.string.action_return_to_workout else R.string.action_just_record,
      ),
      onClick = onJustRecord,
      leadingIcon = R.drawable.ic_play_arrow,
      block = true,
      modifier = Modifier.padding(top = spacing.space6),
    )

    // The Workouts block, only with access to structured workouts.
    if (showWorkouts) {
      Column(
        modifier = Modifier.padding(top = spacing.space8),
        verticalArrangement = Arrangement.spacedBy(spacing.space3),
        horizontalAlignment = Alignment.Start,
      ) {
        Row(
          Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(stringResource(R.string.nav_workouts), color = colors.ink, style = type.title)
          ZonalButton(
            text = stringResource(R.string.action_new),
            onClick = onNewPlan,
            variant = ZonalButtonVariant.Quiet,
            size = ZonalButtonSize.Small,
            leadingIcon = R.drawable.ic_add,
          )
        }

        // Null while loading: nothing is shown.
        plans?.let { sorted ->
          if (sorted.isEmpty()) {
            Text(
              text = stringResource(R.string.empty_workouts),
              color = colors.inkMuted,
              style = type.body,
            )
          } else {
            // Only the plan's id goes to the caller.
            PlanCards(plans = sorted, onPlanClick = { plan -> onStartPlan(plan.id) })
          }
        }
      }
    }
  }

  // Prompt about an unfinished workout unless a workout is recording now.
  unfinished?.takeIf { !recording }?.let { offer ->
    val nowWallMs = model.nowWallMs()
    // The current time comes from the model, and the day is worked out in the workout's own zone.
    // A start at 23:30 the previous evening there reads as yesterday even if the device's zone has
    // already moved to a new day.
    val whenLabel = unfinishedWhen(
      startWallMs = offer.startWallMs,
      timeZoneId = offer.timeZoneId,
      nowWallMs = nowWallMs,
    )
    // The dialog sits outside the scrolling Column, so the page's scroll and padding do not affect
    // it.
    UnfinishedWorkoutDialog(
      whenLabel = whenLabel,
      busy = recoveryBusy,
      onSave = { model.saveUnfinished(onUnfinishedSaved) },
      onDiscard = model::discardUnfinished,
    )
  }
}

/**
 * The live strap's name while connected or connecting; otherwise the remembered strap's name, or a
 * generic label when it has none.
 */
@Composable
private fun strapPillName(
  connection: HrConnectionState,
  connectedName: String?,
  remembered: RememberedStrap?,
): String? =
  when (connection) {
    HrConnectionState.CONNECTED, HrConnectionState.CONNECTING -> connectedName
    // While disconnected or reconnecting, a remembered strap with no name shows the unnamed label,
    // and no remembered strap gives null. During CONNECTING the live name may still be null.
    HrConnectionState.DISCONNECTED, HrConnectionState.RECONNECTING ->
      remembered?.name ?: if (remembered != null) stringResource(R.string.strap_unnamed) else null
  }

/** Map the strap connection onto the display states of the shared [StrapStatus] pill. */
private fun strapPillState(connection: HrConnectionState): StrapState =
  when (connection) {
    HrConnectionState.CONNECTED -> StrapState.Connected
    // A connecting strap shows as Searching, and only RECONNECTING maps to Reconnecting.
    HrConnectionState.CONNECTING -> StrapState.Searching
    HrConnectionState.DISCONNECTED -> StrapState.Off
    HrConnectionState.RECONNECTING -> StrapState.Reconnecting
  }

/** The max heart rate the zones use, with the value in tabular figures, or a hint when none is set. */
@Composable
private fun ZonesEstimateLine(maxHr: Int?) {
  val colors = ZonalTheme.colors
  val type = ZonalTheme.type
  if (maxHr == null) {
    Text(stringResource(R.string.home_zones_unset), color = colors.inkMuted, style = type.bodyS)
  } else {
    // A span takes a SpanStyle, not a TextStyle, so each tabular-figure field is copied across.
    // fontFeatureSettings carries the tabular digits, which gives every digit the same width.
    val figures = tabularFigures(type.bodyS.copy(fontWeight = FontWeight.Medium))
    val line = buildAnnotatedString {
      append(stringResource(R.string.home_zones_max_prefix))
      withStyle(
        SpanStyle(
          color = colors.ink,
          fontSize = figures.fontSize,
          fontWeight = figures.fontWeight,
          fontFamily = figures.fontFamily,
          fontFeatureSettings = figures.fontFeatureSettings,
          letterSpacing = figures.letterSpacing,
        ),
      ) { append(stringResource(R.string.home_zones_max_value, maxHr)) }
    }
    Text(line, color = colors.inkMuted, style = type.bodyS)
  }
}

/**
 * The recovery prompt's "when" text: today, yesterday, or the written date, together with the
 * time, in the workout's own time zone.
 */
@Composable
private fun unfinishedWhen(startWallMs: Long, timeZoneId: String, nowWallMs: Long): String {
  val parts = workoutDate(startWallMs, timeZoneId, nowWallMs)
  val day =
    when (parts.kind) {
      WorkoutDayKind.Today -> stringResource(R.string.date_today)
      WorkoutDayKind.Yesterday -> stringResource(R.string.date_yesterday)
      // A dated day uses the already written date from workoutDate, so it is not localized again
      // here.
      WorkoutDayKind.Dated -> parts.written
    }
  // The format takes the day first and the time second.
  return stringResource(R.string.unfinished_workout_when, day, parts.time)
}

@Composable
private fun UnfinishedWorkoutDialog(
  whenLabel: String,
  busy: Boolean,
  onSave: () -> Unit,
  onDiscard: () -> Unit,
) {
  val colors = ZonalTheme.colors
  val type = ZonalTheme.type
  // Back press and outside taps can't dismiss it; busy disables both actions together.
  AlertDialog(
    onDismissRequest = {},
    confirmButton = {
      TextButton(onClick = onSave, enabled = !busy) {
        Text(stringResource(R.string.action_save), color = colors.ink)
      }
    },
    dismissButton = {
      TextButton(onClick = onDiscard, enabled = !busy) {
        Text(
          stringResource(R.string.action_discard),
          color = colors.danger,
        )
      }
    },
    title = {
      Text(
        stringResource(R.string.unfinished_workout_title),
        style = type.title,
      )
    },
    text = {
      Text(whenLabel, style = type.body)
    },
    containerColor = colors.surface,
    textContentColor = colors.inkMuted,
    titleContentColor = colors.ink,
    shape = ZonalShapes.large,
    properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
  )
}
