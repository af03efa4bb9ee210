/*
 * Declares the Room database over the download history and favorites tables at schema version 2,
 * and hands out one shared instance per process. get() uses double-checked locking: it reads the
 * field without a lock, then checks again inside synchronized, so only one builder ever runs.
 * Opening a version 1 file runs MIGRATION_1_2, which only adds the favorites table and leaves
 * download_history untouched.
 */
package com.example.ShiCe.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [DownloadHistoryEntity::class, FavoriteEntity::class],
    version = 2,
    exportSchema = true,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun downloadHistoryDao(): DownloadHistoryDao
    abstract fun favoriteDao(): FavoriteDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun get(context: Context): AppDatabase {
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "shice.db",
                )
                    .addMigrations(MIGRATION_1_2)
                    .build()
                    .also { instance = it }
            }
        }

        /**
         * The column names, types, NOT NULL flags and primary key here must match what
         * onValidateSchema in AppDatabase_Impl expects for favorite_books, or a migrated database
         * fails validation when it opens.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS favorite_books (
                        bookId TEXT NOT NULL PRIMARY KEY,
                        title TEXT NOT NULL,
                        stage TEXT NOT NULL,
                        grade TEXT NOT NULL,
                        subject TEXT NOT NULL,
                        version TEXT NOT NULL,
                        size INTEGER NOT NULL,
                        sizeText TEXT NOT NULL,
                        updateTime TEXT NOT NULL,
                        timestamp TEXT NOT NULL,
                        base TEXT NOT NULL,
                        publisher TEXT NOT NULL,
                        category TEXT NOT NULL,
                        searchText TEXT NOT NULL,
                        compactSearchText TEXT NOT NULL,
                        createdAt INTEGER NOT NULL
                    )
                    """.trimIndent(),
                )
            }
        }
    }
}
