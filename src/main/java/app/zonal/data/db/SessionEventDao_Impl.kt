/*
 * Implements SessionEventDao against a RoomDatabase. insert binds an entity's fields into a
 * prepared INSERT OR ABORT statement and returns the new row id. getForSession runs the ordered
 * SELECT and maps each row back to a SessionEventEntity. The enum type column goes through
 * ZonalConverters: to text when writing, from text when reading. The insert adapter is built once
 * in init and reused for every insert.
 */
package app.zonal.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class SessionEventDao_Impl(
  __db: RoomDatabase,
) : SessionEventDao {
  private val __db: RoomDatabase

  private val __zonalConverters: ZonalConverters = ZonalConverters()

  private val __insertAdapterOfSessionEventEntity: EntityInsertAdapter<SessionEventEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSessionEventEntity = object : EntityInsertAdapter<SessionEventEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new rowid; a nonzero id is
      // inserted as given, and a clash on it aborts the insert.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `session_event` (`id`,`session_id`,`elapsed_ms`,`wall_clock_ms`,`type`,`step_index`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SessionEventEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.sessionId)
        statement.bindLong(3, entity.elapsedMs)
        statement.bindLong(4, entity.wallClockMs)
        // The type is stored as the text the converter returns; a null result is bound as SQL
        // NULL.
        val _tmp: String? = __zonalConverters.fromSessionEventType(entity.type)
        if (_tmp == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmp)
        }
        // SQLite binds integers as 64-bit, so stepIndex is widened to Long; a null stepIndex stays
        // NULL.
        val _tmpStepIndex: Int? = entity.stepIndex
        if (_tmpStepIndex == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpStepIndex.toLong())
        }
      }
    }
  }

  /**
   * The insert runs on a writable connection inside a transaction, and the call returns the
   * generated row id.
   */
  public override suspend fun insert(event: SessionEventEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSessionEventEntity.insertAndReturnId(_connection, event)
  }

  public override suspend fun getForSession(sessionId: Long): List<SessionEventEntity> {
    // trimMargin strips the "|" margin so the SQL matches the interface's query; its single
    // placeholder is bound to sessionId below.
    val _sql: String = """
        |
        |        SELECT * FROM session_event
        |        WHERE session_id = ?
        |        ORDER BY elapsed_ms ASC, id ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        // Each column index is looked up by name once, before the loop; a missing column throws
        // instead of reading the wrong position.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfElapsedMs: Int = getColumnIndexOrThrow(_stmt, "elapsed_ms")
        val _columnIndexOfWallClockMs: Int = getColumnIndexOrThrow(_stmt, "wall_clock_ms")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfStepIndex: Int = getColumnIndexOrThrow(_stmt, "step_index")
        val _result: MutableList<SessionEventEntity> = mutableListOf()
        // Each step() yields one row; rows with equal elapsed_ms come back in ascending id order.
        while (_stmt.step()) {
          val _item: SessionEventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: Long
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
          val _tmpElapsedMs: Long
          _tmpElapsedMs = _stmt.getLong(_columnIndexOfElapsedMs)
          val _tmpWallClockMs: Long
          _tmpWallClockMs = _stmt.getLong(_columnIndexOfWallClockMs)
          val _tmpType: SessionEventType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfType)
          }
          val _tmp_1: SessionEventType? = __zonalConverters.toSessionEventType(_tmp)
          // A NULL type column, or text the converter maps to null, throws IllegalStateException,
          // because the entity's type is non-null.
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'app.zonal.`data`.db.SessionEventType', but it was NULL.")
          } else {
            _tmpType = _tmp_1
          }
          val _tmpStepIndex: Int?
          if (_stmt.isNull(_columnIndexOfStepIndex)) {
            _tmpStepIndex = null
          } else {
            // step_index is read as a Long and narrowed to Int to match the entity field.
            _tmpStepIndex = _stmt.getLong(_columnIndexOfStepIndex).toInt()
          }
          _item = SessionEventEntity(_tmpId,_tmpSessionId,_tmpElapsedMs,_tmpWallClockMs,_tmpType,_tmpStepIndex)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when mapping throws, for
        // example on a null type.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because this class creates its own ZonalConverters instead of
     * receiving one.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
