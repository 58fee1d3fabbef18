/*
 * Checks that the workouts screen lists every example plan from the plan repository and passes
 * taps to its callbacks. Tapping a plan row hands over that plan's id, and the New button fires
 * the new-plan callback. Seeding is awaited and, if needed, repeated before the screen composes.
 */
package app.zonal.feature.workouts

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.zonal.ZonalApplication
import app.zonal.plan.examplePlans
import app.zonal.ui.theme.ZonalTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkoutsScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun listsTheSeededPlansAndReportsTaps() {
        val container = ApplicationProvider.getApplicationContext<ZonalApplication>().container
        // The settings DataStore outlives each test's application in this JVM, so an earlier test's
        // "seeded" mark can skip the seeding into this test's fresh database: seed as the app does.
        compose.waitUntil(5_000) { container.examplePlansReady.value }
        runBlocking { if (!container.planRepository.hasPlans()) container.planRepository.saveAll(examplePlans()) }
        // These are written by the screen's callbacks, so the asserts can see what the screen
        // reported.
        var newPlan = false
        var opened: Long? = null
        compose.setContent { ZonalTheme { WorkoutsScreen(onNewPlan = { newPlan = true }, onOpenPlan = { opened = it }) } }
        val names = examplePlans().map { it.name }

        // The first name appearing shows that the plans have loaded, and only then must every name
        // be present.
        compose.waitUntil(5_000) { compose.waitForIdle(); compose.onAllNodes(hasText(names.first())).fetchSemanticsNodes().isNotEmpty() }
        names.forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText(names.first()).performClick()
        assertTrue(opened != null && opened!! > 0)
        compose.onNodeWithText("New").performClick()
        assertEquals(true, newPlan)
    }
}
