package app.zonal.feature.strap

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.zonal.R
import app.zonal.ZonalApplication
import app.zonal.data.settings.RememberedStrap
import app.zonal.stubs.StandInStrap
import app.zonal.ui.theme.ZonalTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StrapSheetTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<ZonalApplication>()

    @Test
    fun findsAndConnectsTheStandInStrapAndRemembersIt() {
        // Both permissions are granted before the strap advertises and the sheet composes, so the
        // scan can start at once.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val strap = StandInStrap(app)
        strap.advertise()
        compose.setContent { ZonalTheme { StrapSheet(onDismiss = {}) } }

        compose.waitUntil(5_000) { compose.onAllNodes(hasText(strap.name)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(strap.name).performClick()
        val connected = app.getString(R.string.strap_connected)
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(connected)).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText(strap.name).assertExists()
        // Exactly one connection shows that the tap connected once, with no extra attempt.
        assertEquals(1, strap.connections)
        assertEquals(RememberedStrap(strap.address, strap.name), runBlocking { app.container.settingsRepository.rememberedStrap.first() })
    }
}
