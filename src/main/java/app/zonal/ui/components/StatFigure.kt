package app.zonal.ui.components

/**
 * One dashboard figure.
 *
 * @property label The short caption of the figure ("DAY STREAK").
 * @property value The number.
 * @property unit An optional unit beside the number ("days").
 */
data class StatFigure(
    val label: String,
    val value: String,
    val unit: String? = null,
)
