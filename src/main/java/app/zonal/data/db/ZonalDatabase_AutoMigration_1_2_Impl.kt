/*
 * Upgrades the schema from version 1 to 2 by adding three tables that form a chain: each plan_step
 * row belongs to a plan_block, which belongs to a workout_plan. Deleting a parent row cascades
 * down to its children.
 */
package app.zonal.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class ZonalDatabase_AutoMigration_1_2_Impl : Migration {
  public constructor() : super(1, 2)

  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `workout_plan` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `exercise_type` TEXT NOT NULL, `created_wall_ms` INTEGER NOT NULL, `updated_wall_ms` INTEGER NOT NULL)")
    // ON DELETE CASCADE drops a plan's blocks, and through plan_step's own cascade their steps,
    // when the plan row is deleted.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `plan_block` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `plan_id` INTEGER NOT NULL, `block_order` INTEGER NOT NULL, `repeat_count` INTEGER NOT NULL, FOREIGN KEY(`plan_id`) REFERENCES `workout_plan`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    // The indexes on plan_id and block_id speed up child lookups by parent.
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_plan_block_plan_id` ON `plan_block` (`plan_id`)")
    // Only order, label and duration are required; target zone, speed, rpm, resistance and note
    // may be null, so a step can carry any subset of targets.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `plan_step` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `block_id` INTEGER NOT NULL, `step_order` INTEGER NOT NULL, `label` TEXT NOT NULL, `duration_ms` INTEGER NOT NULL, `target_zone` INTEGER, `speed_deci_kmh` INTEGER, `rpm` INTEGER, `resistance` INTEGER, `note` TEXT, FOREIGN KEY(`block_id`) REFERENCES `plan_block`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_plan_step_block_id` ON `plan_step` (`block_id`)")
  }
}
