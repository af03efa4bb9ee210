/*
 * Declares the Room operations on favorite_books: upsert replaces a conflicting row instead of
 * failing, observeAll streams every favourite newest first by createdAt, and contains and
 * deleteById both match on bookId.
 */
package com.example.ShiCe.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: FavoriteEntity)

    @Query("SELECT * FROM favorite_books ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<FavoriteEntity>>

    @Query("SELECT EXISTS(SELECT 1 FROM favorite_books WHERE bookId = :bookId)")
    suspend fun contains(bookId: String): Boolean

    @Query("DELETE FROM favorite_books WHERE bookId = :bookId")
    suspend fun deleteById(bookId: String)
}
