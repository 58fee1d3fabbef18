/*
 * Defines the corner shapes and passes them into Material 3 Shapes, so M3 widgets and direct users
 * of ZonalShapes share the same radii; the 32dp radius also drives the top-only and bottom-only
 * variants.
 */
package app.zonal.ui.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

private val RadiusExtraLarge = 32.dp

/**
 * extraSmall and small both map to the 8dp shape, so M3 sees no separate extra-small radius.
 */
val ZonalMaterialShapes = Shapes(
    extraSmall = ZonalShapes.small,
    small = ZonalShapes.small,
    medium = ZonalShapes.medium,
    large = ZonalShapes.large,
    extraLarge = ZonalShapes.extraLarge,
)

object ZonalShapes {
    val small = RoundedCornerShape(8.dp)
    val medium = RoundedCornerShape(14.dp)
    val large = RoundedCornerShape(22.dp)
    val extraLarge = RoundedCornerShape(RadiusExtraLarge)
    val extraLargeTop = RoundedCornerShape(topStart = RadiusExtraLarge, topEnd = RadiusExtraLarge)
    val extraLargeBottom = RoundedCornerShape(bottomStart = RadiusExtraLarge, bottomEnd = RadiusExtraLarge)
    val full = CircleShape
}
