package app.zonal.ui.components

/** Button style. Quiet is text-only (no fill, no border). */
enum class ZonalButtonVariant { Primary, Secondary, Quiet }
