/*
 * Draws a labelled single-line text input with a faint label above a fixed-height, theme-coloured
 * field. The caller owns the text: it passes the value in and gets every edit through
 * onValueChange, so the field changes only when the caller updates the value. A remembered
 * interaction source turns focus into a 2 dp ring around the field, and the keyboard's Done action
 * clears focus, which hides that ring again.
 */
package app.zonal.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme

/**
 * This is the height of the inner field box. The 2 dp focus-ring padding sits outside it on both
 * sides, so the whole field is 52 + 2 + 2 = 56 dp tall.
 */
private val FieldHeight = 52.dp

@Composable
fun ZonalTextField(
	label: String,
	value: String,
	onValueChange: (String) -> Unit,
	modifier: Modifier = Modifier
) {
	val c = ZonalTheme.colors
	val t = ZonalTheme.type
	val s = ZonalTheme.spacing
	val focusManager = LocalFocusManager.current
	// The source is remembered so the same one survives recomposition. If a new one were made each
	// pass, the focus state collected on the next line would be lost.
	val interactionSource = remember { MutableInteractionSource() }
	val isFocused by interactionSource.collectIsFocusedAsState()

	Column(
		modifier = modifier,
		verticalArrangement = Arrangement.spacedBy(s.space2),
		horizontalAlignment = Alignment.Start
	) {
		Text(
			text = label,
			style = t.label,
			color = c.inkFaint
		)
		// Word capitalisation, text keyboard and the Done action are fixed here, and callers have
		// no parameter to change them.
		BasicTextField(
			value = value,
			onValueChange = onValueChange,
			singleLine = true,
			textStyle = t.body.copy(color = c.ink),
			cursorBrush = SolidColor(c.ink),
			keyboardOptions = KeyboardOptions(
				capitalization = KeyboardCapitalization.Words,
				keyboardType = KeyboardType.Text,
				imeAction = ImeAction.Done
			),
			keyboardActions = KeyboardActions(
				onDone = { focusManager.clearFocus() }
			),
			interactionSource = interactionSource,
			// Outer border shows focus; inner border is the field outline.
			modifier = Modifier
				.fillMaxWidth()
				.border(
					width = 2.dp,
					color = if (isFocused) c.focus else Color.Transparent,
					shape = ZonalShapes.medium
				)
				.padding(2.dp)
				.height(FieldHeight)
				.background(c.surface, ZonalShapes.medium)
				.border(1.dp, c.lineStrong, ZonalShapes.medium)
				.padding(horizontal = s.space4),
			decorationBox = { innerTextField ->
				Box(contentAlignment = Alignment.CenterStart) {
					// The decoration box only centres the text vertically at the start edge, so an
					// empty value shows a blank field with no hint text.
					innerTextField()
				}
			}
		)
	}
}
