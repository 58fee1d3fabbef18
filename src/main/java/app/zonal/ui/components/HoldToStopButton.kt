package app.zonal.ui.components

import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.zonal.R
import app.zonal.ui.theme.ZonalShapes
import app.zonal.ui.theme.ZonalTheme

private const val HOLD_MS = 1_500L

private val HoldDiameter = 88.dp
private val RingStroke = 4.dp
private val StopIconSize = 34.dp
private val HoldShadow = 12.dp

/**
 * HoldToStop — a hold-to-stop control where a quick tap does nothing. Press-and-hold
 * drives a determinate progress ring over 1.5 s; ONLY on that full hold does the ride stop.
 *
 * Interaction model: the user must sustain the press; releasing before [HOLD_MS] cancels
 * and the ring resets. `onStop` fires exactly once per full hold. A quick tap
 * (released < [HOLD_MS]) calls nothing and the ride keeps going.
 *
 * Ring color is `live`; the center is a static stop icon. The circular container uses the
 * `full` corner shape.
 */
@Composable
fun HoldToStopButton(
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ZonalTheme.colors
    val description = stringResource(R.string.action_hold_to_stop)
    // rememberUpdatedState lets the detector, keyed on Unit and started only once, still call the
    // latest onStop without restarting an in-progress gesture.
    val onStopState = rememberUpdatedState(onStop)
    var progress by remember { mutableFloatStateOf(0f) }

    // No ripple/indication (the ring gives the press feedback); we drive a custom
    // press-detector so we can know "how long has this pointer been down".
    Box(
        modifier =
            modifier
                .size(HoldDiameter)
                .shadow(HoldShadow, ZonalShapes.full, ambientColor = colors.ink.copy(alpha = 0.10f), spotColor = colors.ink.copy(alpha = 0.10f))
                .background(colors.surface, ZonalShapes.full)
                .semantics(mergeDescendants = false) {
                    role = Role.Button
                    contentDescription = description
                }
                .pointerInput(Unit) {
                    awaitEachGesture {
                        awaitFirstDown()
                        // elapsedRealtime is monotonic, so wall-clock changes cannot shorten or
                        // stretch a hold.
                        val holdStart = SystemClock.elapsedRealtime()
                        // Marks a completed hold, so finally resets only presses that did not stop
                        // the ride.
                        var fired = false
                        try {
                            while (true) {
                                val elapsed = SystemClock.elapsedRealtime() - holdStart
                                // At 750 ms this gives 0.5. The cap keeps an overshoot such as
                                // 1516 ms at 1.0.
                                progress = (elapsed.toFloat() / HOLD_MS).coerceAtMost(1f)
                                if (elapsed >= HOLD_MS) {
                                    // Held the full duration → fire stop exactly once.
                                    fired = true
                                    onStopState.value()
                                    // Keep consuming until the finger lifts; the ring stays
                                    // full, the ride is ending, and a second onStop() must
                                    // not fire for this same press.
                                    waitForUpOrCancellation()
                                    break
                                }
                                // Still within the hold window: wait briefly for an early
                                // release (cancel) or keep polling the elapsed time.
                                val release = withTimeoutOrNull(16) { waitForUpOrCancellation(); true }
                                // The 16 ms timeout is about one frame at 60 Hz, so progress
                                // updates roughly once per frame. A non-null result means the
                                // pointer went up, or the press was cancelled, before the hold
                                // completed.
                                if (release != null) {
                                    // Released or cancelled before HOLD_MS → no stop.
                                    break
                                }
                            }
                        } finally {
                            // The finally block also runs if the gesture coroutine is cancelled,
                            // so any interrupted hold resets the ring. After a completed hold,
                            // progress stays at 1f.
                            if (!fired) {
                                progress = 0f
                            }
                        }
                    }
                },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(HoldDiameter)) {
            val stroke = RingStroke.toPx()
            // Insets the arc by half the stroke so the ring stays inside the canvas: 88 dp minus 4
            // dp gives an 84 dp arc offset 2 dp.
            val diameter = size.minDimension - stroke
            val topLeft = Offset(stroke / 2f, stroke / 2f)
            val arcSize = Size(diameter, diameter)
            // Subtle track; brighter live arc advances with the hold.
            drawArc(
                color = colors.surfaceSunken,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
            // The live arc is drawn only once a hold has begun, so an idle button shows just the
            // track.
            if (progress > 0f) {
                // Starting at -90 degrees puts the arc's origin at twelve o'clock, sweeping
                // clockwise.
                drawArc(
                    color = colors.live,
                    startAngle = -90f,
                    sweepAngle = 360f * progress,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
        // The icon is decorative; the Box semantics already carry the description.
        Icon(
            painter = painterResource(R.drawable.ic_stop),
            contentDescription = null,
            modifier = Modifier.size(StopIconSize),
            tint = colors.live,
        )
    }
}
