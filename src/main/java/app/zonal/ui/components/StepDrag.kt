package app.zonal.ui.components

/** Drag callbacks bundled as one parameter object. */
class StepDrag(
    val onStart: () -> Unit,
    val onDrag: (Float) -> Unit,
    val onEnd: () -> Unit,
    val onCancel: () -> Unit,
)
