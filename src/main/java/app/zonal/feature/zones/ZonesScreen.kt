/*
 * Edits the heart-rate zone settings: the user either enters a birth year and picks an estimate
 * formula, or types a known maximum heart rate, then adjusts the five zones' boundaries in a
 * preview. The view model supplies the screen state as a flow; each numeric field keeps its own
 * editing text and sends every digit change to a view model submit method, whose result is turned
 * into an error message or none. Saved values flow back into the fields through SyncedNumberField,
 * which only overwrites the visible text while the field is unfocused. Until the state first
 * arrives, only the header and disclaimer are drawn.
 */
package app.zonal.feature.zones

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import app.zonal.R
import app.zonal.ZonalApplication
import app.zonal.ui.components.SegmentedControl
import app.zonal.ui.components.ZoneChip
import app.zonal.ui.components.ZonalButton
import app.zonal.ui.components.ZonalButtonVariant
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme
import app.zonal.ui.theme.tabularFigures
import app.zonal.zones.MAX_AGE_YEARS
import app.zonal.zones.MAX_MANUAL_MAX_HR
import app.zonal.zones.MAX_ZONE_BOUNDARY
import app.zonal.zones.MIN_AGE_YEARS
import app.zonal.zones.MIN_MANUAL_MAX_HR
import app.zonal.zones.MIN_ZONE_BOUNDARY
import app.zonal.zones.MaxHrMethod
import app.zonal.zones.ZoneError

/**
 * Height of the field's inner box, measured inside the 2 dp focus ring and its 2 dp gap.
 */
private val FieldHeight = 52.dp

@Composable
fun ZonesScreen(
  onBack: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val context = LocalContext.current
  // The factory comes from the application's container, so the cast requires the application
  // context to be a ZonalApplication; any other application class throws ClassCastException here.
  val viewModel: ZonesViewModel =
    viewModel(factory = (context.applicationContext as ZonalApplication).container.zonesViewModelFactory())
  val state by viewModel.screen.collectAsStateWithLifecycle()
  val colors = ZonalTheme.colors
  val type = ZonalTheme.type
  val spacing = ZonalTheme.spacing
  // Padding for the union of keyboard and navigation bar insets keeps the scrolling content above
  // whichever of the two is taller.
  Column(modifier.fillMaxSize().background(colors.canvas).windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars))) {
    Row(Modifier.fillMaxWidth().padding(horizontal = spacing.gutter).padding(vertical = spacing.space3), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(spacing.space2)) {
      Box(Modifier.size(spacing.space12).clickable(role = Role.Button, onClick = onBack), contentAlignment = Alignment.Center) { Icon(painterResource(R.drawable.ic_arrow_back), stringResource(R.string.action_back), Modifier.size(spacing.space6), colors.ink) }
      Text(stringResource(R.string.settings_heart_rate_zones), color = colors.ink, style = type.title)
    }
    // weight(1f) gives the scrolling column all height left under the header row, which gives
    // verticalScroll a bounded viewport to scroll within.
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = spacing.gutter).padding(bottom = spacing.space8), verticalArrangement = Arrangement.spacedBy(spacing.space6)) {
      // While the view model has not yet produced a state, the form is skipped and only the
      // disclaimer shows.
      state?.let { ZonesForm(it, viewModel) }
      Text(stringResource(R.string.zones_disclaimer, stringResource(R.string.app_name)), color = colors.inkMuted, style = type.bodyS)
    }
  }
}

@Composable
private fun ZonesForm(state: ZonesScreenState, viewModel: ZonesViewModel) {
  val colors = ZonalTheme.colors
  val type = ZonalTheme.type
  val spacing = ZonalTheme.spacing
  // Messages are resolved here, during composition, because the validation lambdas run from
  // onValueChange, outside composition, where stringResource cannot be called.
  val wholeNumberError = stringResource(R.string.error_whole_number)
  // An older age means an earlier year, so the lowest allowed year comes from MAX_AGE_YEARS and
  // the highest from MIN_AGE_YEARS.
  val yearError = stringResource(R.string.error_birth_year, state.currentYear - MAX_AGE_YEARS, state.currentYear - MIN_AGE_YEARS)
  val maxError = stringResource(R.string.error_manual_max, MIN_MANUAL_MAX_HR, MAX_MANUAL_MAX_HR)
  val rangeError = stringResource(R.string.error_boundary_range, MIN_ZONE_BOUNDARY, MAX_ZONE_BOUNDARY)
  val orderError = stringResource(R.string.error_boundary_order)

  Column(verticalArrangement = Arrangement.spacedBy(spacing.space6)) {
    // Segment index 0 is Estimate and 1 is Manual; the list order and both index mappings must
    // change together.
    SegmentedControl(listOf(stringResource(R.string.zones_mode_estimate), stringResource(R.string.zones_mode_manual)), if (state.mode == ZoneInputMode.Manual) 1 else 0, onSelect = {
      viewModel.selectMode(if (it == 1) ZoneInputMode.Manual else ZoneInputMode.Estimate)
    })
    if (state.mode == ZoneInputMode.Estimate) {
      Column(verticalArrangement = Arrangement.spacedBy(spacing.space3)) {
        // A missing birth year shows as an empty field rather than the text "null".
        SyncedNumberField(state.settings.birthYear?.toString().orEmpty(), stringResource(R.string.label_birth_year)) {
          numberError(viewModel.submitBirthYear(it), yearError, wholeNumberError)
        }
        // Only index 1 selects AGE_220; any other index falls back to TANAKA, matching how the
        // selected index is derived.
        SegmentedControl(listOf(stringResource(R.string.zones_formula_tanaka), stringResource(R.string.zones_formula_age_220)), if (state.estimateMethod == MaxHrMethod.AGE_220) 1 else 0, onSelect = {
          viewModel.selectEstimateMethod(if (it == 1) MaxHrMethod.AGE_220 else MaxHrMethod.TANAKA)
        })
        Text(stringResource(if (state.estimateMethod == MaxHrMethod.AGE_220) R.string.zones_formula_age_220_detail else R.string.zones_formula_tanaka_detail), color = colors.inkMuted, style = type.bodyS)
      }
    } else {
      SyncedNumberField(state.settings.knownMaxHr?.toString().orEmpty(), stringResource(R.string.label_max_heart_rate)) {
        numberError(viewModel.submitKnownMax(it), maxError, wholeNumberError)
      }
    }

    // A null preview means no maximum heart rate can be derived yet, so the hint names whichever
    // input the current mode still needs.
    val preview = state.preview
    if (preview == null) {
      Text(stringResource(if (state.mode == ZoneInputMode.Manual) R.string.zones_need_max else R.string.zones_need_birth_year), color = colors.inkMuted, style = type.body)
    } else {
      EstimatedMax(preview.maxHr)
      Column(verticalArrangement = Arrangement.spacedBy(spacing.space6)) {
        // Six boundaries bound five zones: zone n's start field edits boundary index n - 1, so
        // zone 3 edits index 2, and zone 5 adds an end field for index 5.
        for (zone in 1..5) {
          val range = preview.zones.rangeFor(zone)
          Column(verticalArrangement = Arrangement.spacedBy(spacing.space3)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
              ZoneChip(zone)
              Text(stringResource(R.string.zone_range, range.first, range.last), color = colors.ink, style = type.data)
            }
            // Distinct keys keep each field's remembered state attached to its own zone when the
            // loop recomposes, alongside the label key inside SyncedNumberField.
            key("start-$zone") {
              SyncedNumberField(preview.zones.boundaryAt(zone - 1).toString(), stringResource(R.string.label_zone_starts, zone)) {
                boundaryError(viewModel.submitBoundary(zone - 1, it), rangeError, orderError, wholeNumberError)
              }
            }
            // Only the last zone gets an end field; it shows z5High and submits to boundary index
            // 5.
            if (zone == 5) key("end") {
              SyncedNumberField(preview.zones.z5High.toString(), stringResource(R.string.label_zone_ends)) {
                boundaryError(viewModel.submitBoundary(5, it), rangeError, orderError, wholeNumberError)
              }
            }
          }
        }
        // After a reset, new saved values reach every unfocused field through SyncedNumberField's
        // savedText effect.
        ZonalButton(stringResource(R.string.action_reset_zones), viewModel::resetBoundaries, variant = ZonalButtonVariant.Secondary)
      }
    }
  }
}

@Composable
private fun EstimatedMax(maxHr: Int) {
  val colors = ZonalTheme.colors
  val type = ZonalTheme.type
  val spacing = ZonalTheme.spacing
  Column(verticalArrangement = Arrangement.spacedBy(spacing.space2)) {
    Text(stringResource(R.string.label_estimated_max), color = colors.inkFaint, style = type.label)
    Row(verticalAlignment = Alignment.Top) {
      // Both texts align by baseline so the large light number and the smaller unit sit on one
      // text line despite their different sizes.
      Text(maxHr.toString(), color = colors.ink, style = tabularFigures(type.titleL.copy(fontWeight = FontWeight.Light)), modifier = Modifier.alignByBaseline())
      Text(stringResource(R.string.unit_bpm), color = colors.inkMuted, style = type.data, modifier = Modifier.alignByBaseline().padding(start = spacing.space2))
    }
  }
}

/**
 * Keeps a local editing buffer beside savedText, the value from state: typing is validated on each
 * change through onValidate, which also submits to the view model, and leaving the field replaces
 * whatever was typed with savedText. The text and error survive configuration changes and are
 * keyed by label, so a field whose label changes starts fresh; focus is not saved.
 */
@Composable
private fun SyncedNumberField(savedText: String, label: String, onValidate: (String) -> String?) {
  var text by rememberSaveable(label, stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue(savedText)) }
  var error by rememberSaveable(label) { mutableStateOf<String?>(null) }
  var focused by remember { mutableStateOf(false) }
  // Reruns whenever savedText changes, but leaves a focused field alone so the user's own accepted
  // submits cannot reformat or move the text mid-typing.
  LaunchedEffect(savedText) {
    if (!focused && text.text != savedText) {
      text = TextFieldValue(savedText)
      error = null
    }
  }
  // Input is cut to digits and at most 8 characters, and the selection is clamped to the new
  // length; pasting "1a2b3" with the cursor at 5 yields "123" with the cursor at 3. Validation
  // runs only when the digits changed, so moving the cursor does not resubmit.
  NumberField(
    label = label,
    value = text,
    error = error,
    onValueChange = { next ->
      val digits = next.text.filter { it.isDigit() }.take(8)
      val cursor = next.selection.start.coerceAtMost(digits.length)
      val changed = digits != text.text
      text = TextFieldValue(digits, selection = TextRange(cursor, next.selection.end.coerceAtMost(digits.length)))
      if (changed) error = onValidate(digits)
    },
    onFocusChange = { nowFocused ->
      // Select everything on focus gain; restore the saved value, and clear its error, on focus loss.
      if (!focused && nowFocused) text = text.copy(selection = TextRange(0, text.text.length))
      if (focused && !nowFocused) {
        // savedText reflects only what the view model stored, so a rejected or incomplete entry
        // reverts here to the last stored value.
        text = TextFieldValue(savedText)
        error = null
      }
      focused = nowFocused
    },
  )
}

/**
 * Stateless field drawing the label, an optional error and the input box. It uses two focus
 * signals: the interaction source drives the focus ring, while onFocusChanged reports focus to the
 * caller.
 */
@Composable
private fun NumberField(
  label: String,
  value: TextFieldValue,
  error: String?,
  onValueChange: (TextFieldValue) -> Unit,
  onFocusChange: (Boolean) -> Unit,
) {
  val colors = ZonalTheme.colors
  val type = ZonalTheme.type
  val spacing = ZonalTheme.spacing
  val focus = LocalFocusManager.current
  val interaction = remember { MutableInteractionSource() }
  val focused by interaction.collectIsFocusedAsState()
  val bringIntoView = remember { BringIntoViewRequester() }
  // When an error appears, the error text is scrolled into view inside the enclosing scrolling
  // column, which would otherwise leave it hidden behind the keyboard or off screen.
  LaunchedEffect(error) { if (error != null) bringIntoView.bringIntoView() }
  Column(verticalArrangement = Arrangement.spacedBy(spacing.space2)) {
    Text(label, color = colors.inkFaint, style = type.label)
    if (error != null) Text(error, color = colors.danger, style = type.bodyS, modifier = Modifier.bringIntoViewRequester(bringIntoView))
    // Modifier order builds the frame from outside in: a 2 dp focus ring, a 2 dp gap, the fixed
    // height, the surface fill with its 1 dp outline, then the inner text padding. The decoration
    // box draws only the bare inner text field.
    BasicTextField(
      value = value,
      onValueChange = onValueChange,
      modifier = Modifier
        .fillMaxWidth()
        .onFocusChanged { onFocusChange(it.isFocused) }
        .border(2.dp, if (focused) colors.focus else Color.Transparent, ZonalShapes.medium)
        .padding(2.dp)
        .height(FieldHeight)
        .background(colors.surface, ZonalShapes.medium)
        .border(1.dp, colors.lineStrong, ZonalShapes.medium)
        .padding(horizontal = spacing.space4, vertical = 0.dp),
      textStyle = tabularFigures(type.body.copy(color = colors.ink)),
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
      keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
      singleLine = true,
      interactionSource = interaction,
      cursorBrush = SolidColor(colors.ink),
    ) { it() }
  }
}

/**
 * Empty, incomplete and accepted entries produce no message; only a rejection maps its reason to
 * one of the two texts.
 */
private fun numberError(entry: NumberEntry, rangeText: String, wholeText: String): String? = when (entry) {
  NumberEntry.Empty, NumberEntry.Incomplete, is NumberEntry.Accepted -> null
  is NumberEntry.Rejected -> when (entry.reason) {
    NumberReject.NotAWholeNumber -> wholeText
    NumberReject.OutOfRange -> rangeText
  }
}

/**
 * Any zone error other than the non-ascending order error, including BoundaryOutOfRange, falls
 * back to the range message.
 */
private fun boundaryError(entry: BoundaryEntry, rangeText: String, orderText: String, wholeText: String): String? = when (entry) {
  BoundaryEntry.Empty, BoundaryEntry.Incomplete, is BoundaryEntry.Accepted -> null
  BoundaryEntry.NotAWholeNumber -> wholeText
  is BoundaryEntry.Rejected -> when (entry.error) {
    is ZoneError.BoundaryOutOfRange -> rangeText
    ZoneError.BoundariesNotStrictlyAscending -> orderText
    else -> rangeText
  }
}
