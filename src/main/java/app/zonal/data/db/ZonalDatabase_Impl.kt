package app.zonal.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Suppress("ktlint", "KDocUnresolvedReference")
@Generated(value = ["androidx.room.RoomProcessor"])
@SuppressWarnings(value = ["unchecked", "deprecation", "removal"])
public class ZonalDatabase_Impl : ZonalDatabase() {
  private val _sessionDao: Lazy<SessionDao> = lazy {
    SessionDao_Impl(this)
  }

  private val _hrSampleDao: Lazy<HrSampleDao> = lazy {
    HrSampleDao_Impl(this)
  }

  private val _sessionEventDao: Lazy<SessionEventDao> = lazy {
    SessionEventDao_Impl(this)
  }

  private val _sessionStepDao: Lazy<SessionStepDao> = lazy {
    SessionStepDao_Impl(this)
  }

  private val _planDao: Lazy<PlanDao> = lazy {
    PlanDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "35b77af387082c19dfee993fd6b6ab12", "e6f458ab437583448ddc38d4f10aeb44") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `session` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `source` TEXT NOT NULL, `exercise_type` TEXT, `plan_name` TEXT, `start_wall_ms` INTEGER NOT NULL, `end_wall_ms` INTEGER, `time_zone_id` TEXT NOT NULL, `active_duration_ms` INTEGER NOT NULL, `status` TEXT NOT NULL, `max_hr` INTEGER, `max_hr_method` TEXT, `z1_low` INTEGER, `z2_low` INTEGER, `z3_low` INTEGER, `z4_low` INTEGER, `z5_low` INTEGER, `z5_high` INTEGER)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `hr_sample` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `session_id` INTEGER NOT NULL, `elapsed_ms` INTEGER NOT NULL, `wall_clock_ms` INTEGER NOT NULL, `bpm` INTEGER NOT NULL, `step_index` INTEGER, FOREIGN KEY(`session_id`) REFERENCES `session`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_hr_sample_session_id_elapsed_ms` ON `hr_sample` (`session_id`, `elapsed_ms`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `session_event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `session_id` INTEGER NOT NULL, `elapsed_ms` INTEGER NOT NULL, `wall_clock_ms` INTEGER NOT NULL, `type` TEXT NOT NULL, `step_index` INTEGER, FOREIGN KEY(`session_id`) REFERENCES `session`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_session_event_session_id` ON `session_event` (`session_id`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `session_step` (`session_id` INTEGER NOT NULL, `step_index` INTEGER NOT NULL, `label` TEXT NOT NULL, `duration_ms` INTEGER, `target_zone` INTEGER, `speed_deci_kmh` INTEGER, `rpm` INTEGER, `resistance` INTEGER, `note` TEXT, PRIMARY KEY(`session_id`, `step_index`), FOREIGN KEY(`session_id`) REFERENCES `session`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `workout_plan` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `exercise_type` TEXT NOT NULL, `created_wall_ms` INTEGER NOT NULL, `updated_wall_ms` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `plan_block` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `plan_id` INTEGER NOT NULL, `block_order` INTEGER NOT NULL, `repeat_count` INTEGER NOT NULL, FOREIGN KEY(`plan_id`) REFERENCES `workout_plan`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_plan_block_plan_id` ON `plan_block` (`plan_id`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `plan_step` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `block_id` INTEGER NOT NULL, `step_order` INTEGER NOT NULL, `label` TEXT NOT NULL, `duration_ms` INTEGER NOT NULL, `target_zone` INTEGER, `speed_deci_kmh` INTEGER, `rpm` INTEGER, `resistance` INTEGER, `note` TEXT, FOREIGN KEY(`block_id`) REFERENCES `plan_block`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_plan_step_block_id` ON `plan_step` (`block_id`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '35b77af387082c19dfee993fd6b6ab12')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `session`")
        connection.execSQL("DROP TABLE IF EXISTS `hr_sample`")
        connection.execSQL("DROP TABLE IF EXISTS `session_event`")
        connection.execSQL("DROP TABLE IF EXISTS `session_step`")
        connection.execSQL("DROP TABLE IF EXISTS `workout_plan`")
        connection.execSQL("DROP TABLE IF EXISTS `plan_block`")
        connection.execSQL("DROP TABLE IF EXISTS `plan_step`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsSession: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSession.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("exercise_type", TableInfo.Column("exercise_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("plan_name", TableInfo.Column("plan_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("start_wall_ms", TableInfo.Column("start_wall_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("end_wall_ms", TableInfo.Column("end_wall_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("time_zone_id", TableInfo.Column("time_zone_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("active_duration_ms", TableInfo.Column("active_duration_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("max_hr", TableInfo.Column("max_hr", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("max_hr_method", TableInfo.Column("max_hr_method", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("z1_low", TableInfo.Column("z1_low", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("z2_low", TableInfo.Column("z2_low", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("z3_low", TableInfo.Column("z3_low", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("z4_low", TableInfo.Column("z4_low", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("z5_low", TableInfo.Column("z5_low", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("z5_high", TableInfo.Column("z5_high", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSession: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSession: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSession: TableInfo = TableInfo("session", _columnsSession, _foreignKeysSession, _indicesSession)
        val _existingSession: TableInfo = read(connection, "session")
        if (!_infoSession.equals(_existingSession)) {
          return ValidationResult(false, """
              |session(app.zonal.data.db.SessionEntity).
              | Expected:
              |""".trimMargin() + _infoSession + """
              |
              | Found:
              |""".trimMargin() + _existingSession)
        }
        val _columnsHrSample: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsHrSample.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHrSample.put("session_id", TableInfo.Column("session_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHrSample.put("elapsed_ms", TableInfo.Column("elapsed_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHrSample.put("wall_clock_ms", TableInfo.Column("wall_clock_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHrSample.put("bpm", TableInfo.Column("bpm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHrSample.put("step_index", TableInfo.Column("step_index", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHrSample: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysHrSample.add(TableInfo.ForeignKey("session", "CASCADE", "NO ACTION", listOf("session_id"), listOf("id")))
        val _indicesHrSample: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesHrSample.add(TableInfo.Index("index_hr_sample_session_id_elapsed_ms", false, listOf("session_id", "elapsed_ms"), listOf("ASC", "ASC")))
        val _infoHrSample: TableInfo = TableInfo("hr_sample", _columnsHrSample, _foreignKeysHrSample, _indicesHrSample)
        val _existingHrSample: TableInfo = read(connection, "hr_sample")
        if (!_infoHrSample.equals(_existingHrSample)) {
          return ValidationResult(false, """
              |hr_sample(app.zonal.data.db.HrSampleEntity).
              | Expected:
              |""".trimMargin() + _infoHrSample + """
              |
              | Found:
              |""".trimMargin() + _existingHrSample)
        }
        val _columnsSessionEvent: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSessionEvent.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionEvent.put("session_id", TableInfo.Column("session_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionEvent.put("elapsed_ms", TableInfo.Column("elapsed_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionEvent.put("wall_clock_ms", TableInfo.Column("wall_clock_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionEvent.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionEvent.put("step_index", TableInfo.Column("step_index", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSessionEvent: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysSessionEvent.add(TableInfo.ForeignKey("session", "CASCADE", "NO ACTION", listOf("session_id"), listOf("id")))
        val _indicesSessionEvent: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSessionEvent.add(TableInfo.Index("index_session_event_session_id", false, listOf("session_id"), listOf("ASC")))
        val _infoSessionEvent: TableInfo = TableInfo("session_event", _columnsSessionEvent, _foreignKeysSessionEvent, _indicesSessionEvent)
        val _existingSessionEvent: TableInfo = read(connection, "session_event")
        if (!_infoSessionEvent.equals(_existingSessionEvent)) {
          return ValidationResult(false, """
              |session_event(app.zonal.data.db.SessionEventEntity).
              | Expected:
              |""".trimMargin() + _infoSessionEvent + """
              |
              | Found:
              |""".trimMargin() + _existingSessionEvent)
        }
        val _columnsSessionStep: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSessionStep.put("session_id", TableInfo.Column("session_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionStep.put("step_index", TableInfo.Column("step_index", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionStep.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionStep.put("duration_ms", TableInfo.Column("duration_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionStep.put("target_zone", TableInfo.Column("target_zone", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionStep.put("speed_deci_kmh", TableInfo.Column("speed_deci_kmh", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionStep.put("rpm", TableInfo.Column("rpm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionStep.put("resistance", TableInfo.Column("resistance", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessionStep.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSessionStep: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysSessionStep.add(TableInfo.ForeignKey("session", "CASCADE", "NO ACTION", listOf("session_id"), listOf("id")))
        val _indicesSessionStep: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSessionStep: TableInfo = TableInfo("session_step", _columnsSessionStep, _foreignKeysSessionStep, _indicesSessionStep)
        val _existingSessionStep: TableInfo = read(connection, "session_step")
        if (!_infoSessionStep.equals(_existingSessionStep)) {
          return ValidationResult(false, """
              |session_step(app.zonal.data.db.SessionStepEntity).
              | Expected:
              |""".trimMargin() + _infoSessionStep + """
              |
              | Found:
              |""".trimMargin() + _existingSessionStep)
        }
        val _columnsWorkoutPlan: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsWorkoutPlan.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkoutPlan.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkoutPlan.put("exercise_type", TableInfo.Column("exercise_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkoutPlan.put("created_wall_ms", TableInfo.Column("created_wall_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkoutPlan.put("updated_wall_ms", TableInfo.Column("updated_wall_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWorkoutPlan: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWorkoutPlan: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWorkoutPlan: TableInfo = TableInfo("workout_plan", _columnsWorkoutPlan, _foreignKeysWorkoutPlan, _indicesWorkoutPlan)
        val _existingWorkoutPlan: TableInfo = read(connection, "workout_plan")
        if (!_infoWorkoutPlan.equals(_existingWorkoutPlan)) {
          return ValidationResult(false, """
              |workout_plan(app.zonal.data.db.WorkoutPlanEntity).
              | Expected:
              |""".trimMargin() + _infoWorkoutPlan + """
              |
              | Found:
              |""".trimMargin() + _existingWorkoutPlan)
        }
        val _columnsPlanBlock: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPlanBlock.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanBlock.put("plan_id", TableInfo.Column("plan_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanBlock.put("block_order", TableInfo.Column("block_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanBlock.put("repeat_count", TableInfo.Column("repeat_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlanBlock: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysPlanBlock.add(TableInfo.ForeignKey("workout_plan", "CASCADE", "NO ACTION", listOf("plan_id"), listOf("id")))
        val _indicesPlanBlock: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPlanBlock.add(TableInfo.Index("index_plan_block_plan_id", false, listOf("plan_id"), listOf("ASC")))
        val _infoPlanBlock: TableInfo = TableInfo("plan_block", _columnsPlanBlock, _foreignKeysPlanBlock, _indicesPlanBlock)
        val _existingPlanBlock: TableInfo = read(connection, "plan_block")
        if (!_infoPlanBlock.equals(_existingPlanBlock)) {
          return ValidationResult(false, """
              |plan_block(app.zonal.data.db.PlanBlockEntity).
              | Expected:
              |""".trimMargin() + _infoPlanBlock + """
              |
              | Found:
              |""".trimMargin() + _existingPlanBlock)
        }
        val _columnsPlanStep: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPlanStep.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanStep.put("block_id", TableInfo.Column("block_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanStep.put("step_order", TableInfo.Column("step_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanStep.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanStep.put("duration_ms", TableInfo.Column("duration_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanStep.put("target_zone", TableInfo.Column("target_zone", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanStep.put("speed_deci_kmh", TableInfo.Column("speed_deci_kmh", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanStep.put("rpm", TableInfo.Column("rpm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanStep.put("resistance", TableInfo.Column("resistance", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlanStep.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlanStep: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysPlanStep.add(TableInfo.ForeignKey("plan_block", "CASCADE", "NO ACTION", listOf("block_id"), listOf("id")))
        val _indicesPlanStep: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPlanStep.add(TableInfo.Index("index_plan_step_block_id", false, listOf("block_id"), listOf("ASC")))
        val _infoPlanStep: TableInfo = TableInfo("plan_step", _columnsPlanStep, _foreignKeysPlanStep, _indicesPlanStep)
        val _existingPlanStep: TableInfo = read(connection, "plan_step")
        if (!_infoPlanStep.equals(_existingPlanStep)) {
          return ValidationResult(false, """
              |plan_step(app.zonal.data.db.PlanStepEntity).
              | Expected:
              |""".trimMargin() + _infoPlanStep + """
              |
              | Found:
              |""".trimMargin() + _existingPlanStep)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "session", "hr_sample", "session_event", "session_step", "workout_plan", "plan_block", "plan_step")
  }

  public override fun clearAllTables() {
    super.performClear(true, "session", "hr_sample", "session_event", "session_step", "workout_plan", "plan_block",
        "plan_step")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SessionDao::class, SessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(HrSampleDao::class, HrSampleDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SessionEventDao::class, SessionEventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SessionStepDao::class, SessionStepDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PlanDao::class, PlanDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    _autoMigrations.add(ZonalDatabase_AutoMigration_1_2_Impl())
    return _autoMigrations
  }

  public override fun sessionDao(): SessionDao = _sessionDao.value

  public override fun hrSampleDao(): HrSampleDao = _hrSampleDao.value

  public override fun sessionEventDao(): SessionEventDao = _sessionEventDao.value

  public override fun sessionStepDao(): SessionStepDao = _sessionStepDao.value

  public override fun planDao(): PlanDao = _planDao.value
}
