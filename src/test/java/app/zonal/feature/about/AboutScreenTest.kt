/*
 * Walks through the About screen to the privacy policy and the licences, and back, with a Compose
 * UI test under Robolectric. A single remembered `page` string picks which screen is shown. Each
 * screen's callbacks rewrite that string, so one composition can move between the three without a
 * navigation host.
 */
package app.zonal.feature.about

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.zonal.ui.theme.ZonalTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A plain `Application` is used, so none of the app's own start-up runs; these screens get
 * everything through their parameters.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AboutScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun opensPrivacyAndLicences() {
        compose.setContent {
            ZonalTheme {
                var page by remember { mutableStateOf("about") }
                when (page) {
                    "privacy" -> PrivacyPolicyScreen(onBack = { page = "about" })
                    "licences" -> LicencesScreen(onBack = { page = "about" })
                    else -> AboutScreen(onBack = {}, onOpenPrivacy = { page = "privacy" }, onOpenLicences = { page = "licences" })
                }
            }
        }
        compose.onNodeWithText("Version 1.0 (1)").assertExists()

        // `performScrollTo` comes before the click so the row is brought into view if the list is
        // longer than the screen.
        compose.onNodeWithText("Privacy policy").performScrollTo().performClick()
        compose.onNodeWithText("keeps your data on your device", substring = true).assertExists()
        // Back returns to the About page, so the licences link can be found from there next.
        compose.onNodeWithContentDescription("Back").performClick()

        compose.onNodeWithText("Licences").performScrollTo().performClick()
        // The licences page is matched on a piece of its licence text by substring, and on the
        // Material Symbols credit.
        compose.onNodeWithText("Version 1.1 - 26 February 2007", substring = true).assertExists()
        compose.onNodeWithText("Material Symbols").assertExists()
    }
}
