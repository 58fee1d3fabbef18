/*
 * Turns a pointer gesture into either a tap or a vertical reorder drag. The modifier keeps its
 * callbacks in updated state and installs one pointer-input loop. For each gesture,
 * detectTapOrReorder waits for a down and asks awaitPressResult how the press resolved. It then
 * reports a tap, nothing, or a long-press drag made of vertical deltas, closed by onDragEnd when
 * the pointer lifts and by onDragCancel otherwise.
 */
package app.zonal.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventTimeoutCancellationException
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import java.util.concurrent.CancellationException

@Composable
fun Modifier.tapOrReorder(
    onTap: () -> Unit,
    onDragStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onDragCancel: () -> Unit
): Modifier {
    // pointerInput is keyed on Unit, so its loop survives recomposition; reading callbacks through
    // these states makes it call the latest lambdas instead of the ones captured first.
    val tap by rememberUpdatedState(onTap)
    val start by rememberUpdatedState(onDragStart)
    val dragBy by rememberUpdatedState(onDrag)
    val end by rememberUpdatedState(onDragEnd)
    val cancel by rememberUpdatedState(onDragCancel)

    return pointerInput(Unit) {
        detectTapOrReorder(
            onTap = { tap() },
            onDragStart = { start() },
            onDrag = { dragBy(it) },
            onDragEnd = { end() },
            onDragCancel = { cancel() }
        )
    }
}

private suspend fun PointerInputScope.detectTapOrReorder(
    onTap: () -> Unit,
    onDragStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onDragCancel: () -> Unit
) {
    awaitEachGesture {
        // requireUnconsumed = false lets a gesture start even when a child has already consumed
        // the down.
        val down = awaitFirstDown(requireUnconsumed = false)
        when (awaitPressResult(down)) {
            PressResult.Tap -> onTap()
            PressResult.Cancelled -> Unit
            PressResult.LongPress -> {
                // Each move reports only the y difference between consecutive positions of the
                // original pointer, so a move from y=100 to y=112 reports 12.
                onDragStart()
                var dropped = false
                try {
                    dropped = drag(down.id) { change ->
                        val dragged = change.position - change.previousPosition
                        onDrag(dragged.y)
                        // Consuming every move stops other handlers from also acting on the
                        // reorder drag.
                        change.consume()
                    }
                } catch (cause: CancellationException) {
                    // Coroutine cancellation, such as the modifier leaving composition, still
                    // closes the drag before the exception is rethrown so cancellation carries on.
                    onDragCancel()
                    throw cause
                }
                // drag returns true when the pointer lifted and false when its change was consumed
                // elsewhere.
                if (dropped) {
                    onDragEnd()
                } else {
                    onDragCancel()
                }
            }
        }
    }
}

// A press still held when the long-press timeout runs out becomes a long press.
private suspend fun AwaitPointerEventScope.awaitPressResult(
    down: PointerInputChange
): PressResult {
    val downPosition = down.position
    val touchSlop = viewConfiguration.touchSlop
    try {
        // Each event settles the press. A missing pointer, a consumed change or movement past
        // touchSlop cancels it. A lift within touchSlop is a tap. Anything else keeps waiting.
        // With touchSlop 8 px, a lift 5 px away taps and a move of 10 px cancels.
        return withTimeout(viewConfiguration.longPressTimeoutMillis) {
            var result: PressResult? = null
            while (result == null) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id }
                result = when {
                    change == null -> PressResult.Cancelled
                    change.changedToUp() -> {
                        change.consume()
                        val movedTooFar = (change.position - downPosition).getDistance() > touchSlop
                        if (movedTooFar) PressResult.Cancelled else PressResult.Tap
                    }
                    change.isConsumed -> PressResult.Cancelled
                    (change.position - downPosition).getDistance() > touchSlop -> PressResult.Cancelled
                    else -> null
                }
            }
            result
        }
    } catch (_: PointerEventTimeoutCancellationException) {
        // Consuming the current change on timeout claims the held press for the drag that follows.
        currentEvent.changes.firstOrNull { it.id == down.id }?.consume()
        return PressResult.LongPress
    }
}
