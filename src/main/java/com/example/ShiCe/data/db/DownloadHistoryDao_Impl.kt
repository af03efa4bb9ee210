package com.example.ShiCe.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class DownloadHistoryDao_Impl(
  __db: RoomDatabase,
) : DownloadHistoryDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfDownloadHistoryEntity: EntityUpsertAdapter<DownloadHistoryEntity>

  private val __deleteAdapterOfDownloadHistoryEntity: EntityDeleteOrUpdateAdapter<DownloadHistoryEntity>
  init {
    this.__db = __db
    // @Upsert tries the plain INSERT first and, when the id already exists, runs the UPDATE
    // instead. Both statements bind the columns in this order: id is 1 and missingPages is 13.
    this.__upsertAdapterOfDownloadHistoryEntity = EntityUpsertAdapter<DownloadHistoryEntity>(object : EntityInsertAdapter<DownloadHistoryEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `download_history` (`id`,`title`,`bookId`,`timestamp`,`base`,`outputUri`,`outputPath`,`sizeBytes`,`status`,`createdAt`,`completedAt`,`error`,`missingPages`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DownloadHistoryEntity) {
        bindColumns(statement, entity)
      }
    }, object : EntityDeleteOrUpdateAdapter<DownloadHistoryEntity>() {
      protected override fun createQuery(): String = "UPDATE `download_history` SET `id` = ?,`title` = ?,`bookId` = ?,`timestamp` = ?,`base` = ?,`outputUri` = ?,`outputPath` = ?,`sizeBytes` = ?,`status` = ?,`createdAt` = ?,`completedAt` = ?,`error` = ?,`missingPages` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DownloadHistoryEntity) {
        bindColumns(statement, entity)
        statement.bindText(14, entity.id)
      }
    })
    this.__deleteAdapterOfDownloadHistoryEntity = object : EntityDeleteOrUpdateAdapter<DownloadHistoryEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `download_history` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DownloadHistoryEntity) {
        statement.bindText(1, entity.id)
      }
    }
  }

  public override fun observeAll(): Flow<List<DownloadHistoryEntity>> {
    val _sql: String = "SELECT * FROM download_history ORDER BY createdAt DESC"
    // Re-runs the query and emits a fresh list whenever download_history is written to.
    return createFlow(__db, false, arrayOf("download_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<DownloadHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(readRow(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findById(id: String): DownloadHistoryEntity? {
    val _sql: String = "SELECT * FROM download_history WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        if (_stmt.step()) readRow(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun upsert(item: DownloadHistoryEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfDownloadHistoryEntity.upsert(_connection, item)
  }

  public override suspend fun delete(item: DownloadHistoryEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfDownloadHistoryEntity.handle(_connection, item)
  }

  public override suspend fun clear(): Unit {
    val _sql: String = "DELETE FROM download_history"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  private fun bindColumns(statement: SQLiteStatement, entity: DownloadHistoryEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.title)
    statement.bindText(3, entity.bookId)
    statement.bindText(4, entity.timestamp)
    statement.bindText(5, entity.base)
    statement.bindText(6, entity.outputUri)
    statement.bindText(7, entity.outputPath)
    statement.bindLong(8, entity.sizeBytes)
    statement.bindText(9, entity.status)
    statement.bindLong(10, entity.createdAt)
    statement.bindLong(11, entity.completedAt)
    statement.bindText(12, entity.error)
    statement.bindText(13, entity.missingPages)
  }

  // Columns are resolved by name, so their position in SELECT * does not matter.
  private fun readRow(_stmt: SQLiteStatement): DownloadHistoryEntity = DownloadHistoryEntity(
    _stmt.getText(getColumnIndexOrThrow(_stmt, "id")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "title")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "bookId")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "timestamp")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "base")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "outputUri")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "outputPath")),
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "sizeBytes")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "status")),
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "createdAt")),
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "completedAt")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "error")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "missingPages")),
  )

  public companion object {
    /**
     * Empty because every field maps directly to a text or integer column.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
