/*
 * Stores workout plans through PlanRepository in a fresh in-memory Room database for each test and
 * reads them back by id, as a name-sorted flow and as raw row counts. A plan is one row plus its
 * plan_block and plan_step rows, so the tests check that saving over an existing id replaces the
 * child rows and that deleting removes them.
 */
package app.zonal.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.zonal.data.db.ExerciseType
import app.zonal.data.db.ZonalDatabase
import app.zonal.plan.PlanBlock
import app.zonal.plan.PlanStep
import app.zonal.plan.WorkoutPlan
import app.zonal.plan.examplePlans
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlanRepositoryTest {
    private lateinit var database: ZonalDatabase
    private lateinit var repository: PlanRepository

    @Before
    fun setUp() {
        // In-memory, so every test starts empty and nothing remains after tearDown closes it.
        database = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), ZonalDatabase::class.java).build()
        repository = PlanRepository(database)
    }

    @After
    fun tearDown() = database.close()

    private fun rowCount(table: String): Int =
        database.openHelper.readableDatabase.query("SELECT COUNT(*) FROM $table").use { it.moveToFirst(); it.getInt(0) }

    /**
     * Three blocks, the middle one repeated 3 times with two steps, with optional step fields both
     * set and absent, so a round trip must keep every field.
     */
    private val intervals = WorkoutPlan(
        name = "Intervals",
        exerciseType = ExerciseType.ELLIPTICAL,
        blocks = listOf(
            PlanBlock(1, listOf(PlanStep("Warm-up", 300_000, targetZone = 2, rpm = 60, resistance = 4))),
            PlanBlock(3, listOf(PlanStep("Work", 120_000, targetZone = 4), PlanStep("Easy", 60_000, note = "breathe"))),
            PlanBlock(1, listOf(PlanStep("Cool-down", 300_000))),
        ),
    )

    @Test
    fun planIsSavedListedReloadedUpdatedAndDeleted() = runBlocking {
        val id = repository.save(intervals)
        assertEquals(intervals.copy(id = id), repository.plan(id))
        assertEquals(listOf(intervals.copy(id = id)), repository.plans().first())

        val edited = WorkoutPlan(id, "Short run", ExerciseType.RUNNING, listOf(PlanBlock(2, listOf(PlanStep("Run", 60_000, speedDeciKmh = 100)))))
        // Saving with an existing id updates that plan and returns the same id.
        assertEquals(id, repository.save(edited))
        assertEquals(edited, repository.plan(id))
        // The old blocks and steps are replaced, not kept beside the new ones.
        assertEquals(1, rowCount("plan_block"))
        assertEquals(1, rowCount("plan_step"))

        repository.delete(id)
        assertNull(repository.plan(id))
        assertTrue(repository.plans().first().isEmpty())
        assertEquals(0, rowCount("plan_block"))
        assertEquals(0, rowCount("plan_step"))
    }

    @Test
    fun unknownIdIsStoredUnderNewIdAndListIsSortedByName() = runBlocking {
        val id = repository.save(intervals.copy(id = 42, name = "b plan"))
        // An id with no stored plan is not reused; the plan gets a fresh id and 42 stays empty.
        assertNotEquals(42L, id)
        assertNull(repository.plan(42))
        repository.save(intervals.copy(name = "A plan", blocks = emptyList()))
        // A plan with no blocks round-trips as well and lists with 0 blocks.
        assertEquals(listOf("A plan" to 0, "b plan" to 3), repository.plans().first().map { it.name to it.blocks.size })
    }

    @Test
    fun examplePlansAreSavedTogetherIntoAnEmptyLibrary() = runBlocking {
        assertFalse(repository.hasPlans())
        repository.saveAll(examplePlans())
        assertTrue(repository.hasPlans())
        // Ids are assigned on insert, so they are zeroed before comparing with the examples sorted
        // by lowercase name.
        assertEquals(examplePlans().sortedBy { it.name.lowercase() }, repository.plans().first().map { it.copy(id = 0) })
    }
}
