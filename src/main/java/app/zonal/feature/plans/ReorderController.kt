package app.zonal.feature.plans

import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import app.zonal.plan.reorderTarget
import kotlin.math.roundToInt

/**
 * Drives the reorder drag: the committed target comes from [reorderTarget] over the measured
 * row geometry and the drag offset.
 */
class ReorderController {
    /**
     * -1 means no drag is under way.
     */
    var draggingIndex by mutableIntStateOf(-1)
        private set
    private var offsetPx by mutableFloatStateOf(0f)
    private var gapPx by mutableFloatStateOf(0f)

    /** Row heights by index. [mutableStateMapOf] so the displacements and the committed target
     *  recompose. */
    private val heights = mutableStateMapOf<Int, Int>()

    val dragging: Boolean
        get() = draggingIndex >= 0

    fun setGap(px: Float) {
        if (gapPx != px) gapPx = px
    }

    fun onSize(index: Int, height: Int) {
        if (heights[index] != height) heights[index] = height
    }

    /** Forget sizes at or past [count], unless a drag is under way. */
    fun trim(count: Int) {
        // A drag's target and shifts are computed from these heights, so they must outlive a
        // shrinking list until the drop.
        if (!dragging) heights.keys.filter { it >= count }.forEach { heights.remove(it) }
    }

    fun start(index: Int) {
        draggingIndex = index
        offsetPx = 0f
    }

    fun drag(dy: Float) {
        if (draggingIndex >= 0) offsetPx += dy
    }

    /** End the drag and return the `from,to` move, or null for a no-op drop. */
    fun finish(): Pair<Int, Int>? {
        val from = draggingIndex
        if (from < 0) return null
        // Read before offsetPx is reset, since targetIndex depends on it.
        val to = targetIndex(from)
        draggingIndex = -1
        offsetPx = 0f
        return if (to != from) from to to else null
    }

    fun cancel() {
        draggingIndex = -1
        offsetPx = 0f
    }

    /** How far a row is shifted from its natural spot during a drag: 0f when it isn't shifted. */
    fun offsetFor(index: Int): Float {
        val from = draggingIndex
        if (from < 0) return 0f
        if (index == from) return offsetPx
        val to = targetIndex(from)
        // Rows between source and target move by the dragged row's height plus one gap.
        val pitch = (heights[from] ?: 0) + gapPx
        return when {
            to > from && index in (from + 1)..to -> -pitch
            to < from && index in to until from -> pitch
            else -> 0f
        }
    }

    /** Where the dragged row belongs, from its offset against the measured row tops. */
    private fun targetIndex(from: Int): Int {
        // Row count comes from the highest measured index. Unmeasured rows count as 0 high, and
        // with nothing measured the row stays put.
        val count = (heights.keys.maxOrNull() ?: return from) + 1
        val rowHeights = List(count) { heights[it] ?: 0 }
        // Heights 40, 60, 50 with an 8 px gap give tops 0, 48, 116.
        val tops = rowHeights.runningFold(0f) { top, height -> height + gapPx + top }.dropLast(1)
        return reorderTarget(from, offsetPx, tops, rowHeights)
    }
}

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
