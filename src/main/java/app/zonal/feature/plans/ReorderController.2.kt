package app.zonal.feature.plans

import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import androidx.compose.ui.layout.onSizeChanged
import kotlin.math.roundToInt

/** Keeps [controller]'s tracks sized to [count] rows after every composition. */
@Composable
fun TrackReorder(controller: ReorderController, count: Int) {
    // Runs only after a composition is applied, so the tracks follow the row count that is
    // actually shown, never one from a discarded composition.
    SideEffect { controller.trim(count) }
}

/**
 * Each card translates vertically by [ReorderController.offsetFor], reports its
 * height to [controller] and, while dragged, draws above its neighbors. [gapPx]
 * is handed to the controller after every composition.
 */
@Composable
fun Modifier.reorderOffset(
    controller: ReorderController,
    index: Int,
    gapPx: Float,
): Modifier {
    // Read during composition and captured by the offset lambda below, so the card moves only when
    // this modifier recomposes.
    val offset = controller.offsetFor(index)
    val isDragged = controller.draggingIndex == index
    SideEffect { controller.setGap(gapPx) }
    return this
        .zIndex(if (isDragged) 1f else 0f)
        .onSizeChanged { controller.onSize(index, it.height) }
        .offset { IntOffset(0, offset.roundToInt()) }
}
