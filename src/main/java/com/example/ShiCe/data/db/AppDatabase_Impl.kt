/*
 * Implements AppDatabase for Room: creates, drops, validates and tracks the download_history and
 * favorite_books tables, and hands out the two DAOs. Room calls createOpenDelegate when it opens
 * the file. On a fresh file, createAllTables builds both tables and records the identity hash in
 * room_master_table. On every open, onValidateSchema compares the expected layout of each table
 * with what the connection reports, and onOpen starts change tracking. The tracker from
 * createInvalidationTracker watches both tables, so queries that observe them are told when rows
 * change, and clearAllTables empties the same two tables.
 */
package com.example.ShiCe.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class AppDatabase_Impl : AppDatabase() {
    /**
     * Each DAO is built on first use and then reused for the life of this database object.
     */
    private val _downloadHistoryDao: Lazy<DownloadHistoryDao> = lazy {
      DownloadHistoryDao_Impl(this)
    }

    private val _favoriteDao: Lazy<FavoriteDao> = lazy {
      FavoriteDao_Impl(this)
    }

    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // Version 2 must equal the version in AppDatabase's @Database annotation. The first hash
        // string is the one createAllTables writes into room_master_table.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "1e059fe3ced246ae2fd01bb51328fd68", "6e182be3086249edcb71245f4f0b8ecc") {
            public override fun createAllTables(connection: SQLiteConnection) {
                // The column set matches the download_history checks in onValidateSchema. The id
                // column is the primary key, and every column is NOT NULL.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `download_history` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `bookId` TEXT NOT NULL, `timestamp` TEXT NOT NULL, `base` TEXT NOT NULL, `outputUri` TEXT NOT NULL, `outputPath` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `completedAt` INTEGER NOT NULL, `error` TEXT NOT NULL, `missingPages` TEXT NOT NULL, PRIMARY KEY(`id`))")
                // The columns and primary key here match MIGRATION_1_2, so fresh and migrated
                // files end up with the same favorite_books layout.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `favorite_books` (`bookId` TEXT NOT NULL, `title` TEXT NOT NULL, `stage` TEXT NOT NULL, `grade` TEXT NOT NULL, `subject` TEXT NOT NULL, `version` TEXT NOT NULL, `size` INTEGER NOT NULL, `sizeText` TEXT NOT NULL, `updateTime` TEXT NOT NULL, `timestamp` TEXT NOT NULL, `base` TEXT NOT NULL, `publisher` TEXT NOT NULL, `category` TEXT NOT NULL, `searchText` TEXT NOT NULL, `compactSearchText` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`bookId`))")
                // The master table holds a single row keyed by a fixed id. INSERT OR REPLACE
                // overwrites the stored hash rather than adding a second row.
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1e059fe3ced246ae2fd01bb51328fd68')")
            }

            // Only the two entity tables are dropped. room_master_table is left in place.
            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `download_history`")
                connection.execSQL("DROP TABLE IF EXISTS `favorite_books`")
            }

            // Nothing extra runs after the tables are first created.
            public override fun onCreate(connection: SQLiteConnection) {
            }

            public override fun onOpen(connection: SQLiteConnection) {
                // This registers the connection with the invalidation tracker, so later writes to
                // either table reach observers such as observeAll in DownloadHistoryDao.
                internalInitInvalidationTracker(connection)
            }

            public override fun onPreMigrate(connection: SQLiteConnection) {
                // This clears FTS sync triggers before a migration runs. The tracker's shadow
                // table map is empty, so no FTS tables are declared here.
                dropFtsSyncTriggers(connection)
            }

            // Nothing extra runs after a migration.
            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // This builds the expected TableInfo for each table, reads the actual layout with
            // read(connection, name), and compares the two. The first mismatch returns false with
            // both layouts in the message, and any later table is not checked. Each Column takes
            // the name, the SQL type, NOT NULL, the primary key position and a null default.
            public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsDownloadHistory: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                // Primary key position 1 marks id as the first and only key column. Every other
                // column uses 0.
                _columnsDownloadHistory.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadHistory.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadHistory.put("bookId", TableInfo.Column("bookId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadHistory.put("timestamp", TableInfo.Column("timestamp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadHistory.put("base", TableInfo.Column("base", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadHistory.put("outputUri", TableInfo.Column("outputUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadHistory.put("outputPath", TableInfo.Column("outputPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadHistory.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadHistory.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadHistory.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadHistory.put("completedAt", TableInfo.Column("completedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadHistory.put("error", TableInfo.Column("error", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadHistory.put("missingPages", TableInfo.Column("missingPages", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // No foreign keys or indices are expected on download_history.
                val _foreignKeysDownloadHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesDownloadHistory: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoDownloadHistory: TableInfo = TableInfo("download_history", _columnsDownloadHistory, _foreignKeysDownloadHistory, _indicesDownloadHistory)
                val _existingDownloadHistory: TableInfo = read(connection, "download_history")
                // A difference in any column, type, nullability or key position ends validation
                // here, before favorite_books is examined.
                if (!_infoDownloadHistory.equals(_existingDownloadHistory)) {
                  return RoomOpenDelegate.ValidationResult(false, """
                      |download_history(com.example.ShiCe.data.db.DownloadHistoryEntity).
                      | Expected:
                      |${_infoDownloadHistory}
                      | Found:
                      |${_existingDownloadHistory}
                      """.trimMargin())
                }
                // The favorite_books expectations repeat the DDL in createAllTables and
                // MIGRATION_1_2. Changing a column in one place without the others makes this
                // check fail.
                val _columnsFavoriteBooks: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                // bookId is the only primary key column of favorite_books.
                _columnsFavoriteBooks.put("bookId", TableInfo.Column("bookId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsFavoriteBooks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsFavoriteBooks.put("stage", TableInfo.Column("stage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsFavoriteBooks.put("grade", TableInfo.Column("grade", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsFavoriteBooks.put("subject", TableInfo.Column("subject", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsFavoriteBooks.put("version", TableInfo.Column("version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsFavoriteBooks.put("size", TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsFavoriteBooks.put("sizeText", TableInfo.Column("sizeText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsFavoriteBooks.put("updateTime", TableInfo.Column("updateTime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsFavoriteBooks.put("timestamp", TableInfo.Column("timestamp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsFavoriteBooks.put("base", TableInfo.Column("base", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsFavoriteBooks.put("publisher", TableInfo.Column("publisher", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsFavoriteBooks.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsFavoriteBooks.put("searchText", TableInfo.Column("searchText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsFavoriteBooks.put("compactSearchText", TableInfo.Column("compactSearchText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsFavoriteBooks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysFavoriteBooks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesFavoriteBooks: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoFavoriteBooks: TableInfo = TableInfo("favorite_books", _columnsFavoriteBooks, _foreignKeysFavoriteBooks, _indicesFavoriteBooks)
                val _existingFavoriteBooks: TableInfo = read(connection, "favorite_books")
                // This check is reached only after download_history has passed.
                if (!_infoFavoriteBooks.equals(_existingFavoriteBooks)) {
                  return RoomOpenDelegate.ValidationResult(false, """
                      |favorite_books(com.example.ShiCe.data.db.FavoriteEntity).
                      | Expected:
                      |${_infoFavoriteBooks}
                      | Found:
                      |${_existingFavoriteBooks}
                      """.trimMargin())
                }
                // This is reached only when both tables match exactly.
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    protected override fun createInvalidationTracker(): InvalidationTracker {
        // Both maps stay empty because no FTS shadow tables or views are declared.
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        // Only these two table names are tracked. A new entity table would need to be added here
        // and in clearAllTables.
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "download_history", "favorite_books")
    }

    public override fun clearAllTables() {
        // false tells Room that neither table declares foreign keys, so no foreign-key handling is
        // needed while the rows are deleted.
        super.performClear(false, "download_history", "favorite_books")
    }

    /**
     * Each DAO maps to the converter list its generated implementation reports. Room uses this map
     * to check that the needed converters are available.
     */
    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        _typeConvertersMap.put(DownloadHistoryDao::class, DownloadHistoryDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(FavoriteDao::class, FavoriteDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * No auto-migration specs exist, so upgrades rely on migrations passed to the builder, such as
     * MIGRATION_1_2.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    /**
     * The list is always empty, matching the empty spec set above.
     */
    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    /**
     * This returns the lazily built DAO, so repeated calls give the same object.
     */
    public override fun downloadHistoryDao(): DownloadHistoryDao = _downloadHistoryDao.value

    public override fun favoriteDao(): FavoriteDao = _favoriteDao.value
}
