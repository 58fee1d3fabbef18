package app.zonal.ui.components

/** The stepper's field kinds. */
enum class StepperEntry { Clock, Decimal, WholeNumber }
