package app.zonal.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.zonal.R
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme
import app.zonal.ui.theme.tabularFigures

/**
 * A workout step as a single row: a zone badge, the step name, its summary, and — on the right —
 * the step's duration plus a disclosure chevron. Tapping the row toggles [onToggle].
 *
 * When [expanded] is true the trailing block is a collapse chevron, and [editor] is shown beneath
 * the row.
 *
 * When [drag] is supplied the row reorders by press-and-hold, while a tap still toggles
 * [onToggle]. Neither gesture is attached while the row is expanded.
 */
@Composable
fun StepRow(
    /** The zone, 1..5; anything else shows as not set. */
    zone: Int?,
    name: String,
    meta: String,
    /** Already-formatted length. */
    duration: String,
    expanded: Boolean,
    /** Null when the row has nothing to open. */
    onToggle: (() -> Unit)?,
    modifier: Modifier = Modifier,
    /**
     * Whether the row sits inside an inset list. Inset rows use the medium shape and a hairline
     * border; other rows use the large shape without a border.
     */
    inset: Boolean = false,
    /** Reorder gesture wiring; null leaves the row with nothing but the tap-to-expand. */
    drag: StepDrag? = null,
    nameField: (@Composable () -> Unit)? = null,
    editor: (@Composable () -> Unit)? = null,
) {
    val c = ZonalTheme.colors
    val t = ZonalTheme.type
    val s = ZonalTheme.spacing
    val rowShape = if (inset) ZonalShapes.medium else ZonalShapes.large
    // Gestures go only on a collapsed row. Once expanded, the chevron is the only way to collapse,
    // so taps inside the editor never fold the row. The drag branch is checked first, and it also
    // needs onToggle: with drag set but onToggle null, the row gets no gesture at all.
    val toggleModifier =
        when {
            drag != null && onToggle != null && !expanded ->
                // A tap toggles the row; a long press starts a reorder drag.
                Modifier
                    .semantics(mergeDescendants = false) { role = Role.Button }
                    .tapOrReorder(
                        onTap = onToggle,
                        onDragStart = drag.onStart,
                        onDrag = drag.onDrag,
                        onDragEnd = drag.onEnd,
                        onDragCancel = drag.onCancel,
                    )
            onToggle != null && !expanded ->
                Modifier.clickable(role = Role.Button, onClick = onToggle)
            else -> Modifier
        }
    // Order matters: clip comes before the toggle gesture so the press ripple stays inside the
    // row's shape, and padding comes after it so the padded edges are also tappable.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(rowShape)
            .background(c.surface, rowShape)
            .run {
                // Inset rows get a hairline border in the `line` colour.
                if (inset) border(InsetBorder, c.line, rowShape) else this
            }
            .then(toggleModifier)
            .padding(horizontal = RowPaddingHorizontal, vertical = RowPaddingVertical),
        verticalArrangement = Arrangement.spacedBy(s.space4),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(RowGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ZoneBadge(zone = zone)
            if (nameField != null) {
                // Weight 1 gives the name the leftover width, so the badge and the trailing block
                // keep their full size and a long name is cut with an ellipsis.
                Box(modifier = Modifier.weight(1f)) { nameField() }
            } else {
                Column(modifier = Modifier.weight(1f)) {
                    // isBlank also treats a whitespace-only name as unnamed.
                    val unnamed = name.isBlank()
                    Text(
                        text = if (unnamed) stringResource(R.string.step_name_placeholder) else name,
                        style = t.body.copy(fontWeight = FontWeight.Medium, lineHeight = 22.sp),
                        // An unnamed step shows a faint placeholder instead of its name.
                        color = if (unnamed) c.inkFaint else c.ink,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Collapsed rows show the step's summary line.
                    if (!expanded && meta.isNotEmpty()) {
                        // Tabular figures give each digit the same width, so numbers in the
                        // summary line up from row to row.
                        Text(
                            text = meta,
                            style = t.bodyS.copy(fontSize = 13.sp, lineHeight = 18.sp).tabularFigures(),
                            color = c.inkMuted,
                            maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // An expanded row with a null onToggle falls through to the else branch. It then shows
            // its duration with no chevron, just like a read-only collapsed row.
            if (expanded && onToggle != null) {
                // Expanded, the trailing block is the collapse control.
                StepChevron(resId = R.drawable.ic_expand_less, label = stringResource(R.string.action_collapse_step), onClick = onToggle)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = duration,
                        style = t.data.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium).tabularFigures(),
                        color = c.ink,
                    )
                    // A read-only row shows the duration without a chevron.
                    if (onToggle != null) {
                        // This icon only signals that the row can open. Tapping it is handled by
                        // the row's own gesture, not by the icon.
                        Icon(
                            painter = painterResource(R.drawable.ic_expand_more),
                            contentDescription = stringResource(R.string.action_expand_step),
                            modifier = Modifier.padding(start = s.space1).size(s.space5),
                            tint = c.inkFaint,
                        )
                    }
                }
            }
        }
        // The editor shows only while expanded. An expanded row with no editor shows nothing
        // beneath the header.
        if (expanded && editor != null) {
            editor()
        }
    }
}

/**
 * The collapse chevron reuses BadgeSize, which gives it a 40dp square tap target around a 20dp
 * icon.
 */
private val BadgeSize = 40.dp
private val BadgeShape = RoundedCornerShape(12.dp)
private val RowGap = 14.dp
private val RowPaddingHorizontal = 16.dp
private val RowPaddingVertical = 14.dp
private val InsetBorder = 1.dp

@Composable
private fun ZoneBadge(zone: Int?) {
    val c = ZonalTheme.colors
    val t = ZonalTheme.type
    // Any zone outside 1..5, such as 0 or 6, is treated like null. This means zoneSoftColor and
    // zoneInkColor are only ever called with 1..5.
    val z = zone?.takeIf { it in 1..5 }
    Box(
        modifier = Modifier
            .size(BadgeSize)
            .background(
                color = if (z == null) c.surfaceSunken else zoneSoftColor(z),
                shape = BadgeShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = if (z == null) stringResource(R.string.value_not_set) else stringResource(R.string.zone_chip_number, z),
            style = t.data.copy(fontWeight = FontWeight.Medium, letterSpacing = 0.04.em),
            color = if (z == null) c.inkMuted else zoneInkColor(z),
        )
    }
}

@Composable
private fun StepChevron(resId: Int, label: String, onClick: () -> Unit) {
    val c = ZonalTheme.colors
    Box(
        modifier = Modifier
            .size(BadgeSize)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(resId),
            contentDescription = label,
            modifier = Modifier.size(20.dp),
            tint = c.inkFaint,
        )
    }
}
