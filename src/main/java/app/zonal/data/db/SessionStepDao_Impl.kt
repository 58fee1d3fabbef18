package app.zonal.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:filename")
@Generated(value = ["androidx.room.RoomProcessor"])
@SuppressWarnings(value = ["unchecked", "deprecation"])
public class SessionStepDao_Impl(
  __db: RoomDatabase,
) : SessionStepDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSessionStepEntity: EntityInsertAdapter<SessionStepEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSessionStepEntity = object : EntityInsertAdapter<SessionStepEntity>() {
      public override fun createQuery(): String =
          "INSERT OR ABORT INTO `session_step` (`session_id`,`step_index`,`label`,`duration_ms`,`target_zone`,`speed_deci_kmh`,`rpm`,`resistance`,`note`) VALUES (?,?,?,?,?,?,?,?,?)"

      public override fun bind(statement: SQLiteStatement, entity: SessionStepEntity) {
        statement.bindLong(1, entity.sessionId)
        statement.bindLong(2, entity.stepIndex.toLong())
        statement.bindText(3, entity.label)
        val _tmpDurationMs: Long? = entity.durationMs
        if (_tmpDurationMs == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpDurationMs)
        }
        val _tmpTargetZone: Int? = entity.targetZone
        if (_tmpTargetZone == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpTargetZone.toLong())
        }
        val _tmpSpeedDeciKmh: Int? = entity.speedDeciKmh
        if (_tmpSpeedDeciKmh == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpSpeedDeciKmh.toLong())
        }
        val _tmpRpm: Int? = entity.rpm
        if (_tmpRpm == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpRpm.toLong())
        }
        val _tmpResistance: Int? = entity.resistance
        if (_tmpResistance == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpResistance.toLong())
        }
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpNote)
        }
      }
    }
  }

  public override suspend fun insertAll(steps: List<SessionStepEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSessionStepEntity.insert(_connection, steps)
  }

  public override suspend fun getForSession(sessionId: Long): List<SessionStepEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM session_step
        |        WHERE session_id = ?
        |        ORDER BY step_index ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfStepIndex: Int = getColumnIndexOrThrow(_stmt, "step_index")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "duration_ms")
        val _columnIndexOfTargetZone: Int = getColumnIndexOrThrow(_stmt, "target_zone")
        val _columnIndexOfSpeedDeciKmh: Int = getColumnIndexOrThrow(_stmt, "speed_deci_kmh")
        val _columnIndexOfRpm: Int = getColumnIndexOrThrow(_stmt, "rpm")
        val _columnIndexOfResistance: Int = getColumnIndexOrThrow(_stmt, "resistance")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _result: MutableList<SessionStepEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SessionStepEntity
          val _tmpSessionId: Long
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
          val _tmpStepIndex: Int
          _tmpStepIndex = _stmt.getLong(_columnIndexOfStepIndex).toInt()
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpTargetZone: Int?
          if (_stmt.isNull(_columnIndexOfTargetZone)) {
            _tmpTargetZone = null
          } else {
            _tmpTargetZone = _stmt.getLong(_columnIndexOfTargetZone).toInt()
          }
          val _tmpSpeedDeciKmh: Int?
          if (_stmt.isNull(_columnIndexOfSpeedDeciKmh)) {
            _tmpSpeedDeciKmh = null
          } else {
            _tmpSpeedDeciKmh = _stmt.getLong(_columnIndexOfSpeedDeciKmh).toInt()
          }
          val _tmpRpm: Int?
          if (_stmt.isNull(_columnIndexOfRpm)) {
            _tmpRpm = null
          } else {
            _tmpRpm = _stmt.getLong(_columnIndexOfRpm).toInt()
          }
          val _tmpResistance: Int?
          if (_stmt.isNull(_columnIndexOfResistance)) {
            _tmpResistance = null
          } else {
            _tmpResistance = _stmt.getLong(_columnIndexOfResistance).toInt()
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          _item =
              SessionStepEntity(_tmpSessionId,_tmpStepIndex,_tmpLabel,_tmpDurationMs,_tmpTargetZone,_tmpSpeedDeciKmh,_tmpRpm,_tmpResistance,_tmpNote)
          _result.add(_item)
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
