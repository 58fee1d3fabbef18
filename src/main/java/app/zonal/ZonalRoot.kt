/*
 * Wraps the app's navigation root in its theme, so every screen inherits it.
 */
package app.zonal

import androidx.compose.runtime.Composable
import app.zonal.ui.navigation.ZonalApp
import app.zonal.ui.theme.ZonalTheme

/** MainActivity's content: the app inside its theme. */
@Composable
fun ZonalRoot() {
    ZonalTheme {
        ZonalApp()
    }
}
