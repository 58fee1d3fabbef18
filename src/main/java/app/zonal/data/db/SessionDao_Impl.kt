/*
 * Stores and loads SessionEntity rows in the `session` table of a RoomDatabase, implementing
 * SessionDao with one insert, three reads and three writes keyed by id. Every method prepares a
 * single statement, binds its arguments by 1-based position, steps it and closes it in a finally
 * block. One shared ZonalConverters instance turns SessionSource, ExerciseType, SessionStatus and
 * MaxHrMethod into text on the way in and back on the way out, while nullable Kotlin fields map to
 * SQL NULL. Suspending calls run through performSuspending, flagged as read-only without a
 * transaction for reads and as writable inside a transaction for writes. observeByStatus instead
 * returns a Flow whose query runs again whenever the `session` table changes.
 */
package app.zonal.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.zonal.zones.MaxHrMethod

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Implements every SessionDao call against the database passed to the constructor. It keeps no
 * state of its own between calls besides the database, the converters and the insert adapter.
 */
@Suppress("ClassName", "RedundantSuppression")
public class SessionDao_Impl(
  __db: RoomDatabase,
) : SessionDao {
  /**
   * This is the database every method runs on. It is assigned once in init, and the
   * performSuspending and createFlow calls take it to get a connection.
   */
  private val __db: RoomDatabase

  /**
   * A single instance serves the insert binding, the query arguments and the row reading. The text
   * it writes for an enum value must therefore be the same text it parses back, or stored rows
   * will not load.
   */
  private val __zonalConverters: ZonalConverters = ZonalConverters()

  /**
   * Built once in init and reused by every insert call. The adapter supplies the SQL and the bind
   * step, and insertAndReturnId drives them.
   */
  private val __insertAdapterOfSessionEntity: EntityInsertAdapter<SessionEntity>

  init {
    // The constructor parameter shares this field's name, so the explicit this is what assigns the
    // field instead of the parameter.
    this.__db = __db
    this.__insertAdapterOfSessionEntity = object : EntityInsertAdapter<SessionEntity>() {
      // With OR ABORT, a clash on a unique or primary key makes the statement fail with an
      // exception and leaves no row. nullif(?, 0) turns a bound id of 0 into NULL, so an entity
      // with id 0 carries no chosen id, while id 42 is inserted as 42. Columns are listed
      // explicitly, so the order of the 17 placeholders is fixed by this string.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `session` (`id`,`source`,`exercise_type`,`plan_name`,`start_wall_ms`,`end_wall_ms`,`time_zone_id`,`active_duration_ms`,`status`,`max_hr`,`max_hr_method`,`z1_low`,`z2_low`,`z3_low`,`z4_low`,`z5_low`,`z5_high`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // The bind indexes 1 to 17 must follow the column list in createQuery. Moving a column there
      // means renumbering every bind below it.
      protected override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
        statement.bindLong(1, entity.id)
        // Any value that the converter turns into null is stored as NULL. All three read methods
        // throw on a NULL source, so such a row can be inserted but never loaded back.
        val _tmpSource: String? = __zonalConverters.fromSessionSource(entity.source)
        if (_tmpSource == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpSource)
        }
        // exerciseType may be null both before and after conversion, and the read side accepts a
        // NULL in this column.
        val _tmpExerciseType: ExerciseType? = entity.exerciseType
        val _tmpExerciseType_1: String? = __zonalConverters.fromExerciseType(_tmpExerciseType)
        if (_tmpExerciseType_1 == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpExerciseType_1)
        }
        val _tmpPlanName: String? = entity.planName
        if (_tmpPlanName == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPlanName)
        }
        // startWallMs is a non-null Long, so it is always bound with no NULL branch. The same
        // holds for the id above and for activeDurationMs below.
        statement.bindLong(5, entity.startWallMs)
        val _tmpEndWallMs: Long? = entity.endWallMs
        if (_tmpEndWallMs == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpEndWallMs)
        }
        // timeZoneId is bound directly as text, so the property cannot be null, and the reads take
        // it with getText and no NULL check.
        statement.bindText(7, entity.timeZoneId)
        statement.bindLong(8, entity.activeDurationMs)
        // A status that converts to null is stored as NULL. Reads reject that in the same way they
        // reject a NULL source.
        val _tmpStatus: String? = __zonalConverters.fromSessionStatus(entity.status)
        if (_tmpStatus == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpStatus)
        }
        // Int values are widened with toLong because SQLiteStatement binds integers only as 64-bit
        // longs. The reads narrow them back with toInt.
        val _tmpMaxHr: Int? = entity.maxHr
        if (_tmpMaxHr == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpMaxHr.toLong())
        }
        val _tmpMaxHrMethod: MaxHrMethod? = entity.maxHrMethod
        val _tmpMaxHrMethod_1: String? = __zonalConverters.fromMaxHrMethod(_tmpMaxHrMethod)
        if (_tmpMaxHrMethod_1 == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpMaxHrMethod_1)
        }
        // The values from z1Low through z5High are bound one by one, each with its own NULL
        // branch. A row can therefore hold any mix of present and absent values, and no ordering
        // between them is checked here.
        val _tmpZ1Low: Int? = entity.z1Low
        if (_tmpZ1Low == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpZ1Low.toLong())
        }
        val _tmpZ2Low: Int? = entity.z2Low
        if (_tmpZ2Low == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpZ2Low.toLong())
        }
        val _tmpZ3Low: Int? = entity.z3Low
        if (_tmpZ3Low == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpZ3Low.toLong())
        }
        val _tmpZ4Low: Int? = entity.z4Low
        if (_tmpZ4Low == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpZ4Low.toLong())
        }
        val _tmpZ5Low: Int? = entity.z5Low
        if (_tmpZ5Low == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpZ5Low.toLong())
        }
        val _tmpZ5High: Int? = entity.z5High
        if (_tmpZ5High == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpZ5High.toLong())
        }
      }
    }
  }

  /**
   * Runs as a writable call inside a transaction. It returns the row id that the insert produced,
   * which is the freshly assigned id when the entity's id was 0. A key conflict throws instead of
   * returning.
   */
  public override suspend fun insert(session: SessionEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfSessionEntity.insertAndReturnId(_connection, session)
  }

  /**
   * Reads without a transaction. It returns null when no row has this id and otherwise builds an
   * entity from the first row.
   */
  public override suspend fun getById(id: Long): SessionEntity? {
    val _sql: String = "SELECT * FROM session WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Columns are found by name rather than by position, so the order that SELECT * produces
        // does not matter. If a column is missing, getColumnIndexOrThrow throws before any row is
        // read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfExerciseType: Int = getColumnIndexOrThrow(_stmt, "exercise_type")
        val _columnIndexOfPlanName: Int = getColumnIndexOrThrow(_stmt, "plan_name")
        val _columnIndexOfStartWallMs: Int = getColumnIndexOrThrow(_stmt, "start_wall_ms")
        val _columnIndexOfEndWallMs: Int = getColumnIndexOrThrow(_stmt, "end_wall_ms")
        val _columnIndexOfTimeZoneId: Int = getColumnIndexOrThrow(_stmt, "time_zone_id")
        val _columnIndexOfActiveDurationMs: Int = getColumnIndexOrThrow(_stmt, "active_duration_ms")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMaxHr: Int = getColumnIndexOrThrow(_stmt, "max_hr")
        val _columnIndexOfMaxHrMethod: Int = getColumnIndexOrThrow(_stmt, "max_hr_method")
        val _columnIndexOfZ1Low: Int = getColumnIndexOrThrow(_stmt, "z1_low")
        val _columnIndexOfZ2Low: Int = getColumnIndexOrThrow(_stmt, "z2_low")
        val _columnIndexOfZ3Low: Int = getColumnIndexOrThrow(_stmt, "z3_low")
        val _columnIndexOfZ4Low: Int = getColumnIndexOrThrow(_stmt, "z4_low")
        val _columnIndexOfZ5Low: Int = getColumnIndexOrThrow(_stmt, "z5_low")
        val _columnIndexOfZ5High: Int = getColumnIndexOrThrow(_stmt, "z5_high")
        // Declared once and assigned in both branches below, so every path either returns a value
        // or throws.
        val _result: SessionEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: SessionSource?
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfSource)
          }
          // The source must not be null. A NULL column, or text the converter maps to null,
          // reaches error(), which throws IllegalStateException and stops the whole call.
          val _tmp_1: SessionSource? = __zonalConverters.toSessionSource(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'app.zonal.`data`.db.SessionSource', but it was NULL.")
          } else {
            _tmpSource = _tmp_1
          }
          val _tmpExerciseType: ExerciseType?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfExerciseType)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfExerciseType)
          }
          // Unlike source and status, a null exercise type is passed straight into the entity.
          _tmpExerciseType = __zonalConverters.toExerciseType(_tmp_2)
          val _tmpPlanName: String?
          if (_stmt.isNull(_columnIndexOfPlanName)) {
            _tmpPlanName = null
          } else {
            _tmpPlanName = _stmt.getText(_columnIndexOfPlanName)
          }
          val _tmpStartWallMs: Long
          _tmpStartWallMs = _stmt.getLong(_columnIndexOfStartWallMs)
          val _tmpEndWallMs: Long?
          if (_stmt.isNull(_columnIndexOfEndWallMs)) {
            _tmpEndWallMs = null
          } else {
            _tmpEndWallMs = _stmt.getLong(_columnIndexOfEndWallMs)
          }
          val _tmpTimeZoneId: String
          // The value is read with no isNull check, which matches the non-null bind on insert.
          _tmpTimeZoneId = _stmt.getText(_columnIndexOfTimeZoneId)
          val _tmpActiveDurationMs: Long
          _tmpActiveDurationMs = _stmt.getLong(_columnIndexOfActiveDurationMs)
          val _tmpStatus: SessionStatus
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfStatus)
          }
          // This is the same non-null rule as for source. A missing or unparseable status makes
          // the load fail rather than return a partial entity.
          val _tmp_4: SessionStatus? = __zonalConverters.toSessionStatus(_tmp_3)
          if (_tmp_4 == null) {
            error("Expected NON-NULL 'app.zonal.`data`.db.SessionStatus', but it was NULL.")
          } else {
            _tmpStatus = _tmp_4
          }
          val _tmpMaxHr: Int?
          if (_stmt.isNull(_columnIndexOfMaxHr)) {
            _tmpMaxHr = null
          } else {
            // toInt keeps the low 32 bits of the stored long. Values written by insert come from
            // Int, so they round-trip exactly, for example 185 stored and 185 read back.
            _tmpMaxHr = _stmt.getLong(_columnIndexOfMaxHr).toInt()
          }
          val _tmpMaxHrMethod: MaxHrMethod?
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfMaxHrMethod)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfMaxHrMethod)
          }
          // toMaxHrMethod may return null, and that null is kept, so the entity can carry a maxHr
          // without a method or the reverse.
          _tmpMaxHrMethod = __zonalConverters.toMaxHrMethod(_tmp_5)
          val _tmpZ1Low: Int?
          if (_stmt.isNull(_columnIndexOfZ1Low)) {
            _tmpZ1Low = null
          } else {
            _tmpZ1Low = _stmt.getLong(_columnIndexOfZ1Low).toInt()
          }
          val _tmpZ2Low: Int?
          if (_stmt.isNull(_columnIndexOfZ2Low)) {
            _tmpZ2Low = null
          } else {
            _tmpZ2Low = _stmt.getLong(_columnIndexOfZ2Low).toInt()
          }
          val _tmpZ3Low: Int?
          if (_stmt.isNull(_columnIndexOfZ3Low)) {
            _tmpZ3Low = null
          } else {
            _tmpZ3Low = _stmt.getLong(_columnIndexOfZ3Low).toInt()
          }
          val _tmpZ4Low: Int?
          if (_stmt.isNull(_columnIndexOfZ4Low)) {
            _tmpZ4Low = null
          } else {
            _tmpZ4Low = _stmt.getLong(_columnIndexOfZ4Low).toInt()
          }
          val _tmpZ5Low: Int?
          if (_stmt.isNull(_columnIndexOfZ5Low)) {
            _tmpZ5Low = null
          } else {
            _tmpZ5Low = _stmt.getLong(_columnIndexOfZ5Low).toInt()
          }
          val _tmpZ5High: Int?
          if (_stmt.isNull(_columnIndexOfZ5High)) {
            _tmpZ5High = null
          } else {
            _tmpZ5High = _stmt.getLong(_columnIndexOfZ5High).toInt()
          }
          // Named arguments tie each temporary to its property, so this constructor call does not
          // depend on parameter order.
          _result = SessionEntity(id = _tmpId,
              source = _tmpSource,
              exerciseType = _tmpExerciseType,
              planName = _tmpPlanName,
              startWallMs = _tmpStartWallMs,
              endWallMs = _tmpEndWallMs,
              timeZoneId = _tmpTimeZoneId,
              activeDurationMs = _tmpActiveDurationMs,
              status = _tmpStatus,
              maxHr = _tmpMaxHr,
              maxHrMethod = _tmpMaxHrMethod,
              z1Low = _tmpZ1Low,
              z2Low = _tmpZ2Low,
              z3Low = _tmpZ3Low,
              z4Low = _tmpZ4Low,
              z5Low = _tmpZ5Low,
              z5High = _tmpZ5High)
        } else {
          _result = null
        }
        // This returns from the lambda handed to performSuspending, not from getById directly. The
        // finally block still runs before the value leaves.
        return@performSuspending _result
      } finally {
        // Closing in finally releases the statement even when error() or a column lookup throws
        // partway through.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the newest session with the given status. Ties on start_wall_ms go to the higher id,
   * so among rows (id 3, start 1000), (id 5, start 1000) and (id 4, start 900), the row with id 5
   * wins.
   */
  public override suspend fun findByStatus(status: SessionStatus): SessionEntity? {
    // trimMargin drops everything up to each leading bar but leaves blank first and last lines.
    // SQLite ignores that extra whitespace.
    val _sql: String = """
        |
        |        SELECT * FROM session
        |        WHERE status = ?
        |        ORDER BY start_wall_ms DESC, id DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The status is converted the same way insert converts it, so the comparison matches
        // stored text. A status that converts to null binds NULL, and status = NULL matches no
        // row, which gives a null result.
        val _tmp: String? = __zonalConverters.fromSessionStatus(status)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        // Indexes are looked up again on every call because each call prepares its own statement.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfExerciseType: Int = getColumnIndexOrThrow(_stmt, "exercise_type")
        val _columnIndexOfPlanName: Int = getColumnIndexOrThrow(_stmt, "plan_name")
        val _columnIndexOfStartWallMs: Int = getColumnIndexOrThrow(_stmt, "start_wall_ms")
        val _columnIndexOfEndWallMs: Int = getColumnIndexOrThrow(_stmt, "end_wall_ms")
        val _columnIndexOfTimeZoneId: Int = getColumnIndexOrThrow(_stmt, "time_zone_id")
        val _columnIndexOfActiveDurationMs: Int = getColumnIndexOrThrow(_stmt, "active_duration_ms")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMaxHr: Int = getColumnIndexOrThrow(_stmt, "max_hr")
        val _columnIndexOfMaxHrMethod: Int = getColumnIndexOrThrow(_stmt, "max_hr_method")
        val _columnIndexOfZ1Low: Int = getColumnIndexOrThrow(_stmt, "z1_low")
        val _columnIndexOfZ2Low: Int = getColumnIndexOrThrow(_stmt, "z2_low")
        val _columnIndexOfZ3Low: Int = getColumnIndexOrThrow(_stmt, "z3_low")
        val _columnIndexOfZ4Low: Int = getColumnIndexOrThrow(_stmt, "z4_low")
        val _columnIndexOfZ5Low: Int = getColumnIndexOrThrow(_stmt, "z5_low")
        val _columnIndexOfZ5High: Int = getColumnIndexOrThrow(_stmt, "z5_high")
        val _result: SessionEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: SessionSource?
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfSource)
          }
          val _tmp_2: SessionSource? = __zonalConverters.toSessionSource(_tmp_1)
          // A matched row with a bad source or status still throws here, so the method does not
          // skip to the next candidate.
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'app.zonal.`data`.db.SessionSource', but it was NULL.")
          } else {
            _tmpSource = _tmp_2
          }
          val _tmpExerciseType: ExerciseType?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfExerciseType)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfExerciseType)
          }
          _tmpExerciseType = __zonalConverters.toExerciseType(_tmp_3)
          val _tmpPlanName: String?
          if (_stmt.isNull(_columnIndexOfPlanName)) {
            _tmpPlanName = null
          } else {
            _tmpPlanName = _stmt.getText(_columnIndexOfPlanName)
          }
          val _tmpStartWallMs: Long
          _tmpStartWallMs = _stmt.getLong(_columnIndexOfStartWallMs)
          val _tmpEndWallMs: Long?
          if (_stmt.isNull(_columnIndexOfEndWallMs)) {
            _tmpEndWallMs = null
          } else {
            _tmpEndWallMs = _stmt.getLong(_columnIndexOfEndWallMs)
          }
          val _tmpTimeZoneId: String
          _tmpTimeZoneId = _stmt.getText(_columnIndexOfTimeZoneId)
          val _tmpActiveDurationMs: Long
          _tmpActiveDurationMs = _stmt.getLong(_columnIndexOfActiveDurationMs)
          val _tmpStatus: SessionStatus
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmp_5: SessionStatus? = __zonalConverters.toSessionStatus(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'app.zonal.`data`.db.SessionStatus', but it was NULL.")
          } else {
            _tmpStatus = _tmp_5
          }
          val _tmpMaxHr: Int?
          if (_stmt.isNull(_columnIndexOfMaxHr)) {
            _tmpMaxHr = null
          } else {
            _tmpMaxHr = _stmt.getLong(_columnIndexOfMaxHr).toInt()
          }
          val _tmpMaxHrMethod: MaxHrMethod?
          val _tmp_6: String?
          if (_stmt.isNull(_columnIndexOfMaxHrMethod)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfMaxHrMethod)
          }
          _tmpMaxHrMethod = __zonalConverters.toMaxHrMethod(_tmp_6)
          val _tmpZ1Low: Int?
          if (_stmt.isNull(_columnIndexOfZ1Low)) {
            _tmpZ1Low = null
          } else {
            _tmpZ1Low = _stmt.getLong(_columnIndexOfZ1Low).toInt()
          }
          val _tmpZ2Low: Int?
          if (_stmt.isNull(_columnIndexOfZ2Low)) {
            _tmpZ2Low = null
          } else {
            _tmpZ2Low = _stmt.getLong(_columnIndexOfZ2Low).toInt()
          }
          val _tmpZ3Low: Int?
          if (_stmt.isNull(_columnIndexOfZ3Low)) {
            _tmpZ3Low = null
          } else {
            _tmpZ3Low = _stmt.getLong(_columnIndexOfZ3Low).toInt()
          }
          val _tmpZ4Low: Int?
          if (_stmt.isNull(_columnIndexOfZ4Low)) {
            _tmpZ4Low = null
          } else {
            _tmpZ4Low = _stmt.getLong(_columnIndexOfZ4Low).toInt()
          }
          val _tmpZ5Low: Int?
          if (_stmt.isNull(_columnIndexOfZ5Low)) {
            _tmpZ5Low = null
          } else {
            _tmpZ5Low = _stmt.getLong(_columnIndexOfZ5Low).toInt()
          }
          val _tmpZ5High: Int?
          if (_stmt.isNull(_columnIndexOfZ5High)) {
            _tmpZ5High = null
          } else {
            _tmpZ5High = _stmt.getLong(_columnIndexOfZ5High).toInt()
          }
          _result = SessionEntity(id = _tmpId,
              source = _tmpSource,
              exerciseType = _tmpExerciseType,
              planName = _tmpPlanName,
              startWallMs = _tmpStartWallMs,
              endWallMs = _tmpEndWallMs,
              timeZoneId = _tmpTimeZoneId,
              activeDurationMs = _tmpActiveDurationMs,
              status = _tmpStatus,
              maxHr = _tmpMaxHr,
              maxHrMethod = _tmpMaxHrMethod,
              z1Low = _tmpZ1Low,
              z2Low = _tmpZ2Low,
              z3Low = _tmpZ3Low,
              z4Low = _tmpZ4Low,
              z5Low = _tmpZ5Low,
              z5High = _tmpZ5High)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This method does not suspend; it builds a Flow. The query runs when the Flow is collected and
   * runs again after writes that touch the `session` table, each time emitting a complete new
   * list. With no matching rows it emits an empty list.
   */
  public override fun observeByStatus(status: SessionStatus): Flow<List<SessionEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM session
        |        WHERE status = ?
        |        ORDER BY start_wall_ms DESC, id DESC
        |        
        """.trimMargin()
    // The table array decides which writes re-run the query. Here that is the insert, both updates
    // and the delete in this class. If the query ever reads another table, that table has to be
    // listed too. The false argument means each run is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("session")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String? = __zonalConverters.fromSessionStatus(status)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfExerciseType: Int = getColumnIndexOrThrow(_stmt, "exercise_type")
        val _columnIndexOfPlanName: Int = getColumnIndexOrThrow(_stmt, "plan_name")
        val _columnIndexOfStartWallMs: Int = getColumnIndexOrThrow(_stmt, "start_wall_ms")
        val _columnIndexOfEndWallMs: Int = getColumnIndexOrThrow(_stmt, "end_wall_ms")
        val _columnIndexOfTimeZoneId: Int = getColumnIndexOrThrow(_stmt, "time_zone_id")
        val _columnIndexOfActiveDurationMs: Int = getColumnIndexOrThrow(_stmt, "active_duration_ms")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMaxHr: Int = getColumnIndexOrThrow(_stmt, "max_hr")
        val _columnIndexOfMaxHrMethod: Int = getColumnIndexOrThrow(_stmt, "max_hr_method")
        val _columnIndexOfZ1Low: Int = getColumnIndexOrThrow(_stmt, "z1_low")
        val _columnIndexOfZ2Low: Int = getColumnIndexOrThrow(_stmt, "z2_low")
        val _columnIndexOfZ3Low: Int = getColumnIndexOrThrow(_stmt, "z3_low")
        val _columnIndexOfZ4Low: Int = getColumnIndexOrThrow(_stmt, "z4_low")
        val _columnIndexOfZ5Low: Int = getColumnIndexOrThrow(_stmt, "z5_low")
        val _columnIndexOfZ5High: Int = getColumnIndexOrThrow(_stmt, "z5_high")
        // Each run builds a fresh list, so emitted lists are never changed by later runs. The
        // order comes from the ORDER BY: newest start first, then highest id.
        val _result: MutableList<SessionEntity> = mutableListOf()
        // Every matching row is read, with no limit, so the size of the list grows with the number
        // of sessions in that status.
        while (_stmt.step()) {
          val _item: SessionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: SessionSource?
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfSource)
          }
          val _tmp_2: SessionSource? = __zonalConverters.toSessionSource(_tmp_1)
          if (_tmp_2 == null) {
            // A single row with a NULL or unparseable source throws out of the query block. The
            // collector then gets the exception instead of a list that leaves the row out.
            error("Expected NON-NULL 'app.zonal.`data`.db.SessionSource', but it was NULL.")
          } else {
            _tmpSource = _tmp_2
          }
          val _tmpExerciseType: ExerciseType?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfExerciseType)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfExerciseType)
          }
          _tmpExerciseType = __zonalConverters.toExerciseType(_tmp_3)
          val _tmpPlanName: String?
          if (_stmt.isNull(_columnIndexOfPlanName)) {
            _tmpPlanName = null
          } else {
            _tmpPlanName = _stmt.getText(_columnIndexOfPlanName)
          }
          val _tmpStartWallMs: Long
          _tmpStartWallMs = _stmt.getLong(_columnIndexOfStartWallMs)
          val _tmpEndWallMs: Long?
          if (_stmt.isNull(_columnIndexOfEndWallMs)) {
            _tmpEndWallMs = null
          } else {
            _tmpEndWallMs = _stmt.getLong(_columnIndexOfEndWallMs)
          }
          val _tmpTimeZoneId: String
          _tmpTimeZoneId = _stmt.getText(_columnIndexOfTimeZoneId)
          val _tmpActiveDurationMs: Long
          _tmpActiveDurationMs = _stmt.getLong(_columnIndexOfActiveDurationMs)
          val _tmpStatus: SessionStatus
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmp_5: SessionStatus? = __zonalConverters.toSessionStatus(_tmp_4)
          if (_tmp_5 == null) {
            // Status follows the same all-or-nothing rule, so one bad row stops this run for every
            // row.
            error("Expected NON-NULL 'app.zonal.`data`.db.SessionStatus', but it was NULL.")
          } else {
            _tmpStatus = _tmp_5
          }
          val _tmpMaxHr: Int?
          if (_stmt.isNull(_columnIndexOfMaxHr)) {
            _tmpMaxHr = null
          } else {
            _tmpMaxHr = _stmt.getLong(_columnIndexOfMaxHr).toInt()
          }
          val _tmpMaxHrMethod: MaxHrMethod?
          val _tmp_6: String?
          if (_stmt.isNull(_columnIndexOfMaxHrMethod)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfMaxHrMethod)
          }
          _tmpMaxHrMethod = __zonalConverters.toMaxHrMethod(_tmp_6)
          val _tmpZ1Low: Int?
          if (_stmt.isNull(_columnIndexOfZ1Low)) {
            _tmpZ1Low = null
          } else {
            _tmpZ1Low = _stmt.getLong(_columnIndexOfZ1Low).toInt()
          }
          val _tmpZ2Low: Int?
          if (_stmt.isNull(_columnIndexOfZ2Low)) {
            _tmpZ2Low = null
          } else {
            _tmpZ2Low = _stmt.getLong(_columnIndexOfZ2Low).toInt()
          }
          val _tmpZ3Low: Int?
          if (_stmt.isNull(_columnIndexOfZ3Low)) {
            _tmpZ3Low = null
          } else {
            _tmpZ3Low = _stmt.getLong(_columnIndexOfZ3Low).toInt()
          }
          val _tmpZ4Low: Int?
          if (_stmt.isNull(_columnIndexOfZ4Low)) {
            _tmpZ4Low = null
          } else {
            _tmpZ4Low = _stmt.getLong(_columnIndexOfZ4Low).toInt()
          }
          val _tmpZ5Low: Int?
          if (_stmt.isNull(_columnIndexOfZ5Low)) {
            _tmpZ5Low = null
          } else {
            _tmpZ5Low = _stmt.getLong(_columnIndexOfZ5Low).toInt()
          }
          val _tmpZ5High: Int?
          if (_stmt.isNull(_columnIndexOfZ5High)) {
            _tmpZ5High = null
          } else {
            _tmpZ5High = _stmt.getLong(_columnIndexOfZ5High).toInt()
          }
          _item = SessionEntity(id = _tmpId,
              source = _tmpSource,
              exerciseType = _tmpExerciseType,
              planName = _tmpPlanName,
              startWallMs = _tmpStartWallMs,
              endWallMs = _tmpEndWallMs,
              timeZoneId = _tmpTimeZoneId,
              activeDurationMs = _tmpActiveDurationMs,
              status = _tmpStatus,
              maxHr = _tmpMaxHr,
              maxHrMethod = _tmpMaxHrMethod,
              z1Low = _tmpZ1Low,
              z2Low = _tmpZ2Low,
              z3Low = _tmpZ3Low,
              z4Low = _tmpZ4Low,
              z5Low = _tmpZ5Low,
              z5High = _tmpZ5High)
          // Rows are appended in the order the statement returns them, which keeps the sort order.
          _result.add(_item)
        }
        // The list becomes the Flow's next value. After that the finally block closes this run's
        // statement, and a later run prepares a new one.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites only active_duration_ms. When no row has this id, nothing changes, no error is
   * raised and no count is returned.
   */
  public override suspend fun updateActiveDuration(id: Long, activeDurationMs: Long): Unit {
    val _sql: String = "UPDATE session SET active_duration_ms = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, activeDurationMs)
        // The placeholders are ordered value first and key second, so the index advances to 2 for
        // the id.
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the end time, the active duration and the status in one UPDATE, so a reader sees either
   * none of these changes or all three. Like the other writes, it does nothing when no row has the
   * id.
   */
  public override suspend fun complete(
    id: Long,
    endWallMs: Long,
    activeMs: Long,
    status: SessionStatus,
  ): Unit {
    val _sql: String = """
        |
        |        UPDATE session
        |        SET end_wall_ms = ?,
        |            active_duration_ms = ?,
        |            status = ?
        |        WHERE id = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, endWallMs)
        _argIndex = 2
        _stmt.bindLong(_argIndex, activeMs)
        _argIndex = 3
        // The status is bound as converter text at position 3, between the duration and the id, to
        // match the order of the placeholders in the SET list and the WHERE clause.
        val _tmp: String? = __zonalConverters.fromSessionStatus(status)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        _argIndex = 4
        _stmt.bindLong(_argIndex, id)
        // step() runs the update, and its result is not checked, so the caller cannot tell whether
        // a row was changed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with this id. A missing id deletes nothing and does not throw. Observers from
   * observeByStatus get a new list that no longer includes the row.
   */
  public override suspend fun delete(id: Long): Unit {
    val _sql: String = "DELETE FROM session WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The empty list means this class needs no converter instances from the database. It builds its
   * own ZonalConverters in the field above instead.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
