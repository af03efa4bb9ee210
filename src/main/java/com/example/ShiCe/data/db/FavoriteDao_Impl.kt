/*
 * Implements FavoriteDao against a RoomDatabase with prepared SQLite statements. The init block
 * builds one insert adapter that every upsert reuses. The other methods each prepare a statement
 * inside a connection block, bind bookId where needed, read rows or a single flag, and close the
 * statement in a finally block. observeAll registers favorite_books, so its flow runs the query
 * again after writes to that table.
 */
package com.example.ShiCe.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class FavoriteDao_Impl(
  __db: RoomDatabase,
) : FavoriteDao {
  private val __db: RoomDatabase

  /**
   * The adapter is built once in init and shared by every upsert call, so its SQL and bind order
   * must stay in step with the FavoriteEntity columns.
   */
  private val __insertAdapterOfFavoriteEntity: EntityInsertAdapter<FavoriteEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFavoriteEntity = object : EntityInsertAdapter<FavoriteEntity>() {
      // INSERT OR REPLACE deletes any row that conflicts on a unique key, such as the primary key,
      // and then inserts the new row, which gives upsert behaviour. The sixteen column names pair
      // by position with the sixteen placeholders.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `favorite_books` (`bookId`,`title`,`stage`,`grade`,`subject`,`version`,`size`,`sizeText`,`updateTime`,`timestamp`,`base`,`publisher`,`category`,`searchText`,`compactSearchText`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based, so index 1 is bookId and index 16 is createdAt. size and
      // createdAt are bound as integers and the other fields as text. Reordering the column list
      // without reordering these binds would write values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: FavoriteEntity) {
        statement.bindText(1, entity.bookId)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.stage)
        statement.bindText(4, entity.grade)
        statement.bindText(5, entity.subject)
        statement.bindText(6, entity.version)
        statement.bindLong(7, entity.size)
        statement.bindText(8, entity.sizeText)
        statement.bindText(9, entity.updateTime)
        statement.bindText(10, entity.timestamp)
        statement.bindText(11, entity.base)
        statement.bindText(12, entity.publisher)
        statement.bindText(13, entity.category)
        statement.bindText(14, entity.searchText)
        statement.bindText(15, entity.compactSearchText)
        statement.bindLong(16, entity.createdAt)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction (isReadOnly false, inTransaction true).
   */
  public override suspend fun upsert(item: FavoriteEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfFavoriteEntity.insert(_connection, item)
  }

  public override fun observeAll(): Flow<List<FavoriteEntity>> {
    val _sql: String = "SELECT * FROM favorite_books ORDER BY createdAt DESC"
    // Room watches the listed table, so each write to favorite_books runs this block again and
    // emits a fresh list. The false argument means the read itself is not wrapped in a
    // transaction.
    return createFlow(__db, false, arrayOf("favorite_books")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name, so the column order of SELECT * does not matter. A
        // missing column throws before any row is read.
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfGrade: Int = getColumnIndexOrThrow(_stmt, "grade")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfSizeText: Int = getColumnIndexOrThrow(_stmt, "sizeText")
        val _columnIndexOfUpdateTime: Int = getColumnIndexOrThrow(_stmt, "updateTime")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfBase: Int = getColumnIndexOrThrow(_stmt, "base")
        val _columnIndexOfPublisher: Int = getColumnIndexOrThrow(_stmt, "publisher")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        val _columnIndexOfCompactSearchText: Int = getColumnIndexOrThrow(_stmt, "compactSearchText")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // An empty table produces an empty list, not null.
        val _result: MutableList<FavoriteEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FavoriteEntity
          val _tmpBookId: String
          _tmpBookId = _stmt.getText(_columnIndexOfBookId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpGrade: String
          _tmpGrade = _stmt.getText(_columnIndexOfGrade)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpSizeText: String
          _tmpSizeText = _stmt.getText(_columnIndexOfSizeText)
          val _tmpUpdateTime: String
          _tmpUpdateTime = _stmt.getText(_columnIndexOfUpdateTime)
          val _tmpTimestamp: String
          _tmpTimestamp = _stmt.getText(_columnIndexOfTimestamp)
          val _tmpBase: String
          _tmpBase = _stmt.getText(_columnIndexOfBase)
          val _tmpPublisher: String
          _tmpPublisher = _stmt.getText(_columnIndexOfPublisher)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpSearchText: String
          _tmpSearchText = _stmt.getText(_columnIndexOfSearchText)
          val _tmpCompactSearchText: String
          _tmpCompactSearchText = _stmt.getText(_columnIndexOfCompactSearchText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // The constructor arguments are positional and must follow the parameter order of
          // FavoriteEntity.
          _item = FavoriteEntity(_tmpBookId,_tmpTitle,_tmpStage,_tmpGrade,_tmpSubject,_tmpVersion,_tmpSize,_tmpSizeText,_tmpUpdateTime,_tmpTimestamp,_tmpBase,_tmpPublisher,_tmpCategory,_tmpSearchText,_tmpCompactSearchText,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun contains(bookId: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM favorite_books WHERE bookId = ?)"
    // Runs read-only and outside a transaction, because it only tests whether a row exists.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, bookId)
        val _result: Boolean
        // EXISTS returns one row holding 0 or 1. For example, if bookId "b1" is stored,
        // contains("b1") reads 1 and returns true.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(bookId: String): Unit {
    val _sql: String = "DELETE FROM favorite_books WHERE bookId = ?"
    // Runs as a writable transaction. A bookId with no matching row deletes nothing.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, bookId)
        // One step runs the DELETE, which yields no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * FavoriteEntity needs no type converters, so this list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
