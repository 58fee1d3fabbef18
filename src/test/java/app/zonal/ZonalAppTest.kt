package app.zonal

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.datastore.preferences.core.edit
import app.zonal.data.settings.settingsDataStore
import app.zonal.plan.examplePlans
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start end to end, through MainActivity and ZonalApplication as the app joins its parts. */
@RunWith(RobolectricTestRunner::class)
class ZonalAppTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.application as ZonalApplication
    private val container get() = app.container

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }

    @Test
    fun firstLaunchSeedsTheExamplePlansAndShowsHomeWithFourTabs() {
        // The settings DataStore outlives each test's application in this JVM, so an earlier test's
        // "seeded" mark may have kept the examples out of this test's fresh database: clear the
        // settings and run the first-run work again, as a first launch does.
        waitFor { container.examplePlansReady.value }
        runBlocking { app.settingsDataStore.edit { it.clear() } }
        container.recordFirstRun(1)
        waitFor { runBlocking { container.planRepository.hasPlans() && !container.settingsRepository.shouldSeedExamplePlans() } }

        val names = examplePlans().map { it.name }
        assertEquals(names.sorted(), runBlocking { container.planRepository.plans().first() }.map { it.name }.sorted())
        waitFor { shown(names.first()) }
        listOf(R.string.nav_home, R.string.nav_workouts, R.string.nav_history, R.string.nav_settings).forEach {
            assertTrue(shown(app.getString(it)))
        }
    }
}
