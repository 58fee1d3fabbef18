package app.zonal.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class HrSampleDao_Impl(
  __db: RoomDatabase,
) : HrSampleDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfHrSampleEntity: EntityInsertAdapter<HrSampleEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfHrSampleEntity = object : EntityInsertAdapter<HrSampleEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `hr_sample` (`id`,`session_id`,`elapsed_ms`,`wall_clock_ms`,`bpm`,`step_index`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: HrSampleEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.sessionId)
        statement.bindLong(3, entity.elapsedMs)
        statement.bindLong(4, entity.wallClockMs)
        statement.bindLong(5, entity.bpm.toLong())
        val _tmpStepIndex: Int? = entity.stepIndex
        if (_tmpStepIndex == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpStepIndex.toLong())
        }
      }
    }
  }

  public override suspend fun insertAll(samples: List<HrSampleEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfHrSampleEntity.insert(_connection, samples)
  }

  public override suspend fun getForSession(sessionId: Long): List<HrSampleEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM hr_sample
        |        WHERE session_id = ?
        |        ORDER BY elapsed_ms ASC, id ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfElapsedMs: Int = getColumnIndexOrThrow(_stmt, "elapsed_ms")
        val _columnIndexOfWallClockMs: Int = getColumnIndexOrThrow(_stmt, "wall_clock_ms")
        val _columnIndexOfBpm: Int = getColumnIndexOrThrow(_stmt, "bpm")
        val _columnIndexOfStepIndex: Int = getColumnIndexOrThrow(_stmt, "step_index")
        val _result: MutableList<HrSampleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HrSampleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: Long
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
          val _tmpElapsedMs: Long
          _tmpElapsedMs = _stmt.getLong(_columnIndexOfElapsedMs)
          val _tmpWallClockMs: Long
          _tmpWallClockMs = _stmt.getLong(_columnIndexOfWallClockMs)
          val _tmpBpm: Int
          _tmpBpm = _stmt.getLong(_columnIndexOfBpm).toInt()
          val _tmpStepIndex: Int?
          if (_stmt.isNull(_columnIndexOfStepIndex)) {
            _tmpStepIndex = null
          } else {
            _tmpStepIndex = _stmt.getLong(_columnIndexOfStepIndex).toInt()
          }
          _item = HrSampleEntity(_tmpId,_tmpSessionId,_tmpElapsedMs,_tmpWallClockMs,_tmpBpm,_tmpStepIndex)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun lastForSession(sessionId: Long): HrSampleEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM hr_sample
        |        WHERE session_id = ?
        |        ORDER BY elapsed_ms DESC, id DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfElapsedMs: Int = getColumnIndexOrThrow(_stmt, "elapsed_ms")
        val _columnIndexOfWallClockMs: Int = getColumnIndexOrThrow(_stmt, "wall_clock_ms")
        val _columnIndexOfBpm: Int = getColumnIndexOrThrow(_stmt, "bpm")
        val _columnIndexOfStepIndex: Int = getColumnIndexOrThrow(_stmt, "step_index")
        val _result: HrSampleEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: Long
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
          val _tmpElapsedMs: Long
          _tmpElapsedMs = _stmt.getLong(_columnIndexOfElapsedMs)
          val _tmpWallClockMs: Long
          _tmpWallClockMs = _stmt.getLong(_columnIndexOfWallClockMs)
          val _tmpBpm: Int
          _tmpBpm = _stmt.getLong(_columnIndexOfBpm).toInt()
          val _tmpStepIndex: Int?
          if (_stmt.isNull(_columnIndexOfStepIndex)) {
            _tmpStepIndex = null
          } else {
            _tmpStepIndex = _stmt.getLong(_columnIndexOfStepIndex).toInt()
          }
          _result = HrSampleEntity(_tmpId,_tmpSessionId,_tmpElapsedMs,_tmpWallClockMs,_tmpBpm,_tmpStepIndex)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
