package app.zonal.data.db

import androidx.collection.LongSparseArray
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PlanDao_Impl(
  __db: RoomDatabase,
) : PlanDao {
  private val __db: RoomDatabase

  private val __zonalConverters: ZonalConverters = ZonalConverters()

  private val __insertAdapterOfWorkoutPlanEntity: EntityInsertAdapter<WorkoutPlanEntity>

  private val __insertAdapterOfPlanBlockEntity: EntityInsertAdapter<PlanBlockEntity>

  private val __insertAdapterOfPlanStepEntity: EntityInsertAdapter<PlanStepEntity>

  private val __updateAdapterOfWorkoutPlanEntity: EntityDeleteOrUpdateAdapter<WorkoutPlanEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfWorkoutPlanEntity = object : EntityInsertAdapter<WorkoutPlanEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `workout_plan` (`id`,`name`,`exercise_type`,`created_wall_ms`,`updated_wall_ms`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorkoutPlanEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        val _tmp: String? = __zonalConverters.fromExerciseType(entity.exerciseType)
        if (_tmp == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmp)
        }
        statement.bindLong(4, entity.createdWallMs)
        statement.bindLong(5, entity.updatedWallMs)
      }
    }
    this.__insertAdapterOfPlanBlockEntity = object : EntityInsertAdapter<PlanBlockEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `plan_block` (`id`,`plan_id`,`block_order`,`repeat_count`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PlanBlockEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.planId)
        statement.bindLong(3, entity.blockOrder.toLong())
        statement.bindLong(4, entity.repeatCount.toLong())
      }
    }
    this.__insertAdapterOfPlanStepEntity = object : EntityInsertAdapter<PlanStepEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `plan_step` (`id`,`block_id`,`step_order`,`label`,`duration_ms`,`target_zone`,`speed_deci_kmh`,`rpm`,`resistance`,`note`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PlanStepEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.blockId)
        statement.bindLong(3, entity.stepOrder.toLong())
        statement.bindText(4, entity.label)
        statement.bindLong(5, entity.durationMs)
        val _tmpTargetZone: Int? = entity.targetZone
        if (_tmpTargetZone == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpTargetZone.toLong())
        }
        val _tmpSpeedDeciKmh: Int? = entity.speedDeciKmh
        if (_tmpSpeedDeciKmh == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpSpeedDeciKmh.toLong())
        }
        val _tmpRpm: Int? = entity.rpm
        if (_tmpRpm == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpRpm.toLong())
        }
        val _tmpResistance: Int? = entity.resistance
        if (_tmpResistance == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpResistance.toLong())
        }
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpNote)
        }
      }
    }
    this.__updateAdapterOfWorkoutPlanEntity = object : EntityDeleteOrUpdateAdapter<WorkoutPlanEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `workout_plan` SET `id` = ?,`name` = ?,`exercise_type` = ?,`created_wall_ms` = ?,`updated_wall_ms` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WorkoutPlanEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        val _tmp: String? = __zonalConverters.fromExerciseType(entity.exerciseType)
        if (_tmp == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmp)
        }
        statement.bindLong(4, entity.createdWallMs)
        statement.bindLong(5, entity.updatedWallMs)
        statement.bindLong(6, entity.id)
      }
    }
  }

  public override suspend fun updatePlan(plan: WorkoutPlanEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfWorkoutPlanEntity.handle(_connection, plan)
  }

  public override suspend fun insertPlan(plan: WorkoutPlanEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfWorkoutPlanEntity.insertAndReturnId(_connection, plan)
  }

  public override suspend fun insertBlock(block: PlanBlockEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfPlanBlockEntity.insertAndReturnId(_connection, block)
  }

  public override suspend fun insertStep(step: PlanStepEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfPlanStepEntity.insertAndReturnId(_connection, step)
  }

  /**
   * The plans and their relations are read in one transaction, so a plan never pairs with blocks
   * from a later write. The flow re-runs whenever any of the three tables changes.
   */
  public override fun observeAll(): Flow<List<WorkoutPlanWithBlocks>> {
    val _sql: String = "SELECT * FROM workout_plan ORDER BY name COLLATE NOCASE ASC, id ASC"
    return createFlow(__db, true, arrayOf("plan_step", "plan_block", "workout_plan")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<WorkoutPlanWithBlocks> = mutableListOf()
        val _collectionBlocks: LongSparseArray<MutableList<PlanBlockWithSteps>> = collectPlanIds(_stmt)
        __fetchRelationshipplanBlockAsappZonalDataDbPlanBlockWithSteps(_connection, _collectionBlocks)
        while (_stmt.step()) {
          _result.add(readPlanWithBlocks(_stmt, _collectionBlocks))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getWithBlocks(id: Long): WorkoutPlanWithBlocks? {
    val _sql: String = "SELECT * FROM workout_plan WHERE id = ?"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _collectionBlocks: LongSparseArray<MutableList<PlanBlockWithSteps>> = collectPlanIds(_stmt)
        __fetchRelationshipplanBlockAsappZonalDataDbPlanBlockWithSteps(_connection, _collectionBlocks)
        val _result: WorkoutPlanWithBlocks?
        if (_stmt.step()) {
          _result = readPlanWithBlocks(_stmt, _collectionBlocks)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPlan(id: Long): WorkoutPlanEntity? {
    val _sql: String = "SELECT * FROM workout_plan WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _result: WorkoutPlanEntity?
        if (_stmt.step()) {
          _result = readPlan(_stmt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteBlocksForPlan(planId: Long) {
    val _sql: String = "DELETE FROM plan_block WHERE plan_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, planId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deletePlan(id: Long) {
    val _sql: String = "DELETE FROM workout_plan WHERE id = ?"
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

  public override suspend fun countPlans(): Int {
    val _sql: String = "SELECT COUNT(*) FROM workout_plan"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /** Steps through every plan row once to key an empty block list by plan id, then rewinds. */
  private fun collectPlanIds(_stmt: SQLiteStatement): LongSparseArray<MutableList<PlanBlockWithSteps>> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _collectionBlocks: LongSparseArray<MutableList<PlanBlockWithSteps>> =
        LongSparseArray<MutableList<PlanBlockWithSteps>>()
    while (_stmt.step()) {
      val _tmpKey: Long = _stmt.getLong(_columnIndexOfId)
      if (!_collectionBlocks.containsKey(_tmpKey)) {
        _collectionBlocks.put(_tmpKey, mutableListOf())
      }
    }
    _stmt.reset()
    return _collectionBlocks
  }

  private fun readPlanWithBlocks(_stmt: SQLiteStatement,
      _collectionBlocks: LongSparseArray<MutableList<PlanBlockWithSteps>>): WorkoutPlanWithBlocks {
    val _tmpPlan: WorkoutPlanEntity = readPlan(_stmt)
    val _tmpBlocksCollection: MutableList<PlanBlockWithSteps> =
        checkNotNull(_collectionBlocks.get(_tmpPlan.id))
    return WorkoutPlanWithBlocks(_tmpPlan,_tmpBlocksCollection)
  }

  private fun readPlan(_stmt: SQLiteStatement): WorkoutPlanEntity {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfExerciseType: Int = getColumnIndexOrThrow(_stmt, "exercise_type")
    val _columnIndexOfCreatedWallMs: Int = getColumnIndexOrThrow(_stmt, "created_wall_ms")
    val _columnIndexOfUpdatedWallMs: Int = getColumnIndexOrThrow(_stmt, "updated_wall_ms")
    val _tmpId: Long
    _tmpId = _stmt.getLong(_columnIndexOfId)
    val _tmpName: String
    _tmpName = _stmt.getText(_columnIndexOfName)
    val _tmpExerciseType: ExerciseType
    val _tmp: String?
    if (_stmt.isNull(_columnIndexOfExerciseType)) {
      _tmp = null
    } else {
      _tmp = _stmt.getText(_columnIndexOfExerciseType)
    }
    val _tmp_1: ExerciseType? = __zonalConverters.toExerciseType(_tmp)
    if (_tmp_1 == null) {
      error("Expected NON-NULL 'app.zonal.`data`.db.ExerciseType', but it was NULL.")
    } else {
      _tmpExerciseType = _tmp_1
    }
    val _tmpCreatedWallMs: Long
    _tmpCreatedWallMs = _stmt.getLong(_columnIndexOfCreatedWallMs)
    val _tmpUpdatedWallMs: Long
    _tmpUpdatedWallMs = _stmt.getLong(_columnIndexOfUpdatedWallMs)
    return WorkoutPlanEntity(_tmpId,_tmpName,_tmpExerciseType,_tmpCreatedWallMs,_tmpUpdatedWallMs)
  }

  private fun __fetchRelationshipplanBlockAsappZonalDataDbPlanBlockWithSteps(_connection: SQLiteConnection,
      _map: LongSparseArray<MutableList<PlanBlockWithSteps>>) {
    if (_map.isEmpty()) {
      return
    }
    if (_map.size() > 999) {
      recursiveFetchLongSparseArray(_map, true) { _tmpMap ->
        __fetchRelationshipplanBlockAsappZonalDataDbPlanBlockWithSteps(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`plan_id`,`block_order`,`repeat_count` FROM `plan_block` WHERE `plan_id` IN (")
    val _inputSize: Int = _map.size()
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (i in 0 until _map.size()) {
      val _item: Long = _map.keyAt(i)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "plan_id")
      if (_itemKeyIndex == -1) {
        return
      }
      val _columnIndexOfId: Int = 0
      val _columnIndexOfPlanId: Int = 1
      val _columnIndexOfBlockOrder: Int = 2
      val _columnIndexOfRepeatCount: Int = 3
      // Block ids are gathered first so that all their steps load in one query.
      val _collectionSteps: LongSparseArray<MutableList<PlanStepEntity>> =
          LongSparseArray<MutableList<PlanStepEntity>>()
      while (_stmt.step()) {
        val _tmpKey: Long = _stmt.getLong(_columnIndexOfId)
        if (!_collectionSteps.containsKey(_tmpKey)) {
          _collectionSteps.put(_tmpKey, mutableListOf())
        }
      }
      _stmt.reset()
      __fetchRelationshipplanStepAsappZonalDataDbPlanStepEntity(_connection, _collectionSteps)
      while (_stmt.step()) {
        val _tmpKey_1: Long = _stmt.getLong(_itemKeyIndex)
        val _tmpRelation: MutableList<PlanBlockWithSteps>? = _map.get(_tmpKey_1)
        if (_tmpRelation != null) {
          val _item_1: PlanBlockWithSteps
          val _tmpBlock: PlanBlockEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPlanId: Long
          _tmpPlanId = _stmt.getLong(_columnIndexOfPlanId)
          val _tmpBlockOrder: Int
          _tmpBlockOrder = _stmt.getLong(_columnIndexOfBlockOrder).toInt()
          val _tmpRepeatCount: Int
          _tmpRepeatCount = _stmt.getLong(_columnIndexOfRepeatCount).toInt()
          _tmpBlock = PlanBlockEntity(_tmpId,_tmpPlanId,_tmpBlockOrder,_tmpRepeatCount)
          val _tmpStepsCollection: MutableList<PlanStepEntity> =
              checkNotNull(_collectionSteps.get(_tmpId))
          _item_1 = PlanBlockWithSteps(_tmpBlock,_tmpStepsCollection)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  private fun __fetchRelationshipplanStepAsappZonalDataDbPlanStepEntity(_connection: SQLiteConnection,
      _map: LongSparseArray<MutableList<PlanStepEntity>>) {
    if (_map.isEmpty()) {
      return
    }
    if (_map.size() > 999) {
      recursiveFetchLongSparseArray(_map, true) { _tmpMap ->
        __fetchRelationshipplanStepAsappZonalDataDbPlanStepEntity(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`block_id`,`step_order`,`label`,`duration_ms`,`target_zone`,`speed_deci_kmh`,`rpm`,`resistance`,`note` FROM `plan_step` WHERE `block_id` IN (")
    val _inputSize: Int = _map.size()
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (i in 0 until _map.size()) {
      val _item: Long = _map.keyAt(i)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "block_id")
      if (_itemKeyIndex == -1) {
        return
      }
      while (_stmt.step()) {
        val _tmpKey: Long = _stmt.getLong(_itemKeyIndex)
        val _tmpRelation: MutableList<PlanStepEntity>? = _map.get(_tmpKey)
        if (_tmpRelation != null) {
          val _item_1: PlanStepEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(0)
          val _tmpBlockId: Long
          _tmpBlockId = _stmt.getLong(1)
          val _tmpStepOrder: Int
          _tmpStepOrder = _stmt.getLong(2).toInt()
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(3)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(4)
          val _tmpTargetZone: Int?
          if (_stmt.isNull(5)) {
            _tmpTargetZone = null
          } else {
            _tmpTargetZone = _stmt.getLong(5).toInt()
          }
          val _tmpSpeedDeciKmh: Int?
          if (_stmt.isNull(6)) {
            _tmpSpeedDeciKmh = null
          } else {
            _tmpSpeedDeciKmh = _stmt.getLong(6).toInt()
          }
          val _tmpRpm: Int?
          if (_stmt.isNull(7)) {
            _tmpRpm = null
          } else {
            _tmpRpm = _stmt.getLong(7).toInt()
          }
          val _tmpResistance: Int?
          if (_stmt.isNull(8)) {
            _tmpResistance = null
          } else {
            _tmpResistance = _stmt.getLong(8).toInt()
          }
          val _tmpNote: String?
          if (_stmt.isNull(9)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(9)
          }
          _item_1 =
              PlanStepEntity(_tmpId,_tmpBlockId,_tmpStepOrder,_tmpLabel,_tmpDurationMs,_tmpTargetZone,_tmpSpeedDeciKmh,_tmpRpm,_tmpResistance,_tmpNote)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
