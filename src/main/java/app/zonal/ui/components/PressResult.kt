package app.zonal.ui.components

/**
 * The settled outcome of one touch.
 */
internal sealed interface PressResult {
    /** A press released as a tap. */
    data object Tap : PressResult

    /** A press held long enough to count as a long press. */
    data object LongPress : PressResult

    /** A press that ended as neither a tap nor a long press. */
    data object Cancelled : PressResult
}
