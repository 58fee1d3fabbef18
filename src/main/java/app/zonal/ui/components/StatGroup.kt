/*
 * Lays out a row of stat figures using the theme's colors, type and spacing, giving each figure an
 * equal weighted column. The columns share the width evenly however many figures are passed.
 */
package app.zonal.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import app.zonal.ui.theme.ZonalTheme
import app.zonal.ui.theme.tabularFigures

/**
 * Up to three figures side by side, each a label over a display number (light
 * weight, tabular) with an optional unit. Labels in inkFaint.
 */
@Composable
fun StatGroup(
    figures: List<StatFigure>,
    modifier: Modifier = Modifier,
) {
    val c = ZonalTheme.colors
    val t = ZonalTheme.type
    val s = ZonalTheme.spacing
    // Built once and shared by every value Text below, so all the numbers use the same light,
    // tabular style.
    val display = t.titleL.copy(fontWeight = FontWeight.Light).tabularFigures()

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(s.space4),
        verticalAlignment = Alignment.Top,
    ) {
        // take(3) drops anything past the third figure; for example, five figures show only the
        // first three. An empty list draws no columns, and three spacers fill the row.
        figures.take(3).forEach { stat ->
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(s.space1),
            ) {
                Text(stat.label, color = c.inkFaint, style = t.label)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(s.space1),
                    verticalAlignment = Alignment.Top,
                ) {
                    // alignByBaseline on both texts overrides the Row's Top alignment, so the
                    // unit's smaller data style sits on the value's baseline.
                    Text(
                        stat.value,
                        color = c.ink,
                        style = display,
                        modifier = Modifier.alignByBaseline(),
                    )
                    // The unit Text is emitted only when unit is non-null; otherwise the value
                    // stands alone.
                    stat.unit?.let { unit ->
                        Text(
                            unit,
                            color = c.inkMuted,
                            style = t.data,
                            modifier = Modifier.alignByBaseline(),
                        )
                    }
                }
            }
        }
        // Fill the unused slots so the shown figures keep a third of the width each.
        repeat(3 - figures.size.coerceAtMost(3)) { Spacer(Modifier.weight(1f)) }
    }
}
