/*
 * Room DAO over download_history: it streams all rows newest first, finds one by id, upserts,
 * deletes one row and clears the table.
 */
package com.example.ShiCe.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadHistoryDao {
    @Query("SELECT * FROM download_history ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<DownloadHistoryEntity>>

    /**
     * This returns null when no row has that id.
     */
    @Query("SELECT * FROM download_history WHERE id = :id")
    suspend fun findById(id: String): DownloadHistoryEntity?

    @Upsert
    suspend fun upsert(item: DownloadHistoryEntity)

    @Delete
    suspend fun delete(item: DownloadHistoryEntity)

    @Query("DELETE FROM download_history")
    suspend fun clear()
}
