/*
 * Declares the Room database over seven entity tables at schema version 2, converting enum columns
 * through ZonalConverters and exposing one abstract DAO accessor for each area of data.
 */
package app.zonal.data.db

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Room builds the 1-to-2 migration from the exported schema files, so exportSchema must stay true.
 */
@Database(
    entities = [
        SessionEntity::class,
        SessionEventEntity::class,
        HrSampleEntity::class,
        SessionStepEntity::class,
        WorkoutPlanEntity::class,
        PlanBlockEntity::class,
        PlanStepEntity::class,
    ],
    version = 2,
    autoMigrations = [AutoMigration(from = 1, to = 2)],
    exportSchema = true,
)
@TypeConverters(ZonalConverters::class)
abstract class ZonalDatabase : RoomDatabase() {
    abstract fun sessionDao(): SessionDao

    abstract fun sessionEventDao(): SessionEventDao

    abstract fun hrSampleDao(): HrSampleDao

    abstract fun sessionStepDao(): SessionStepDao

    abstract fun planDao(): PlanDao
}
