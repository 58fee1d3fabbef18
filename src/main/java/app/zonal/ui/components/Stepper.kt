package app.zonal.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zonal.R
import app.zonal.plan.formatClockDigits
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme
import app.zonal.ui.theme.tabularFigures

/**
 * A compact numeric control as one pill: a − segment, the value, and a + segment.
 *
 * Tapping the value turns it into an empty text field with the current value as placeholder; the
 * keyboard Done (or focus leaving the field) reports through [onCommit].
 */
@Composable
fun Stepper(
    display: String,
    entry: StepperEntry,
    onCommit: (String) -> Unit,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
    decreaseLabel: String,
    increaseLabel: String,
    editLabel: String,
    modifier: Modifier = Modifier,
    suffix: String? = null,
    canDecrease: Boolean = true,
    canIncrease: Boolean = true,
) {
    val colors = ZonalTheme.colors
    val spacing = ZonalTheme.spacing
    // Tabular figures so the value doesn't shift width as it changes.
    val valueStyle = tabularFigures(ZonalTheme.type.body.copy(fontSize = 17.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, lineHeight = 22.sp))

    var editing by remember { mutableStateOf(false) }
    // Commits the field currently being edited (if any). Set while a field is on screen, cleared once
    // it commits, so a nudge can settle an in-progress edit before changing the value.
    val pendingCommit = remember { mutableStateOf<(() -> Unit)?>(null) }
    val currentOnCommit by rememberUpdatedState(onCommit)
    // Read through State so the long-press repeaters always call the live callbacks.
    val onDecreaseState = rememberUpdatedState(onDecrease)
    val onIncreaseState = rememberUpdatedState(onIncrease)

    Row(
        modifier = modifier.height(StepperHeight).background(colors.surfaceSunken, ZonalShapes.full),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StepperButton(R.drawable.ic_remove, decreaseLabel, canDecrease) { nudge(pendingCommit, { editing = false }, onDecreaseState.value) }

        if (editing) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Committing clears pendingCommit, so a later nudge does not commit this field a
                // second time.
                StepperField(
                    entry = entry,
                    placeholder = display,
                    editLabel = editLabel,
                    onCommit = { committed -> pendingCommit.value = null; editing = false; currentOnCommit(committed) },
                    onReady = { commit -> pendingCommit.value = commit },
                )
                if (suffix != null) Text(suffix, modifier = Modifier.padding(start = spacing.space1), color = colors.inkMuted, style = ZonalTheme.type.data)
            }
        } else {
            Row(
                modifier = Modifier.widthIn(min = StepperValueMinWidth).clickable(role = Role.Button) { editing = true },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(display, modifier = Modifier.semantics { contentDescription = editLabel }, color = colors.ink, style = valueStyle)
                if (suffix != null) Text(suffix, modifier = Modifier.padding(start = spacing.space1), color = colors.inkMuted, style = ZonalTheme.type.data)
            }
        }

        StepperButton(R.drawable.ic_add, increaseLabel, canIncrease) { nudge(pendingCommit, { editing = false }, onIncreaseState.value) }
    }
}

/** Settles any in-progress edit, then applies the nudge. */
private fun nudge(
    pendingCommit: MutableState<(() -> Unit)?>,
    stopEditing: () -> Unit,
    change: () -> Unit,
) {
    // The typed value is applied first, so a nudge steps from what was entered rather than from
    // the old value.
    pendingCommit.value?.invoke()
    stopEditing()
    change()
}

/**
 * The open field: a borderless text field that reports the final text on Done or on focus loss.
 *
 * [onReady] hands the parent a way to commit before it changes the value underneath this field (a
 * nudge), so the edit is settled before the new value is applied.
 */
@Composable
private fun StepperField(
    entry: StepperEntry,
    placeholder: String,
    editLabel: String,
    onCommit: (String) -> Unit,
    onReady: (commit: () -> Unit) -> Unit,
) {
    val colors = ZonalTheme.colors
    val valueStyle = tabularFigures(ZonalTheme.type.body.copy(color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, lineHeight = 22.sp))
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Starts empty so the current value shows as placeholder; Done without typing reports an empty
    // string.
    var text by remember { mutableStateOf("") }
    // The field reports unfocused before requestFocus takes effect; this flag ignores that first
    // event so the field does not commit before it was ever focused.
    var focused by remember { mutableStateOf(false) }
    var committed by remember { mutableStateOf(false) }
    val currentOnCommit by rememberUpdatedState(onCommit)

    // Keyed on Unit, so this runs once each time the field appears: register the commit, then take
    // focus and raise the keyboard.
    LaunchedEffect(Unit) {
        // The handed-over lambda reads `text` and `committed` when it is called, not when it is
        // registered, so a later nudge commits whatever has been typed by then.
        onReady { commit(keyboard, committed, currentOnCommit, text) { committed = it } }
        focus.requestFocus()
        keyboard?.show()
    }

    // The value is rebuilt on every change with the cursor at the end, so after each filtered
    // keystroke the caret always sits after the last character.
    BasicTextField(
        value = TextFieldValue(text, selection = TextRange(text.length)),
        onValueChange = { next -> text = when (entry) {
            StepperEntry.Clock -> formatClockDigits(next.text)
            StepperEntry.Decimal -> filterDecimal(next.text)
            // At most three digits, so whole numbers stay within 0 to 999.
            StepperEntry.WholeNumber -> next.text.filter(Char::isDigit).take(3)
        } },
        modifier = Modifier
            .widthIn(min = StepperValueMinWidth)
            .focusRequester(focus)
            .onFocusChanged { state ->
                if (state.isFocused) focused = true
                else if (focused) commit(keyboard, committed, currentOnCommit, text) { committed = it }
            }
            .semantics { contentDescription = editLabel },
        textStyle = valueStyle,
        singleLine = true,
        cursorBrush = SolidColor(colors.ink),
        keyboardOptions = KeyboardOptions(keyboardType = if (entry == StepperEntry.Decimal) KeyboardType.Decimal else KeyboardType.Number, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { commit(keyboard, committed, currentOnCommit, text) { committed = it } }),
        decorationBox = { inner -> Box(contentAlignment = Alignment.Center) { if (text.isEmpty()) Text(placeholder, color = colors.inkFaint, style = valueStyle); inner() } },
    )
}

/** Commits the field once: the keyboard's Done, losing focus and a nudge all funnel here. */
private fun commit(
    keyboard: SoftwareKeyboardController?,
    committed: Boolean,
    currentOnCommit: (String) -> Unit,
    text: String,
    setCommitted: (Boolean) -> Unit,
) {
    if (committed) return
    // Marked before the callback runs, so a focus loss that follows Done (the field leaving the
    // screen) finds it already committed and reports nothing more.
    setCommitted(true)
    keyboard?.hide()
    currentOnCommit(text)
}

@Composable
private fun StepperButton(icon: Int, label: String, enabled: Boolean, onStep: () -> Unit) {
    val colors = ZonalTheme.colors
    val onStepState = rememberUpdatedState(onStep)
    // Keyed on Unit so the gesture loop is not restarted when onStep changes. Disabling swaps in a
    // plain Modifier, which drops the handler.
    val repeater = if (enabled) Modifier.pointerInput(Unit) {
        awaitEachGesture {
            awaitFirstDown()
            onStepState.value()
            // Held past the hold delay: keep stepping until the finger lifts or the press is
            // cancelled. Only the timeout gives null.
            if (withTimeoutOrNull(HoldDelayMs) { waitForUpOrCancellation(); true } != null) return@awaitEachGesture
            // Steps every HoldRepeatMs until the finger lifts. Held for about one second, that is
            // one step at touch, one at 400 ms, then one every 80 ms up to 960 ms: about nine in
            // all.
            do { onStepState.value() } while (withTimeoutOrNull(HoldRepeatMs) { waitForUpOrCancellation(); true } == null)
        }
    } else Modifier

    Box(
        modifier = Modifier
            .size(StepperButtonSize)
            .semantics(mergeDescendants = false) { role = Role.Button; contentDescription = label }
            .then(repeater),
        contentAlignment = Alignment.Center,
    ) {
        // The Box already carries the label, so the icon has no description of its own.
        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(20.dp), tint = colors.ink.copy(alpha = if (enabled) 1f else DisabledAlpha))
    }
}

/** Keeps digits and at most one '.' after a leading digit, with one fractional digit, up to 5 characters: 10.5, 10. */
private fun filterDecimal(raw: String): String = buildString {
    var fraction = false
    for (c in raw) {
        when {
            // A digit after '.' is kept only while nothing follows the '.', so "10.55" becomes
            // "10.5".
            c.isDigit() && (!fraction || length - indexOf('.') <= 1) -> append(c)
            // A leading '.' and any second '.' are dropped, so ".5" becomes "5".
            c == '.' && !fraction && isNotEmpty() -> { append(c); fraction = true }
        }
        // Caps the result at 5 characters, so "123456" becomes "12345".
        if (length >= 5) break
    }
}

private const val DisabledAlpha = 0.38f
private val StepperHeight = 44.dp
private val StepperButtonSize = 44.dp
private val StepperValueMinWidth = 52.dp

internal const val HoldDelayMs = 400L
internal const val HoldRepeatMs = 80L    // ~12.5 steps/second once repeating starts
