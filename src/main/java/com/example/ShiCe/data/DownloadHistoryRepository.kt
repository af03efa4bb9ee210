/*
 * Wraps the download history DAO so callers never touch the database directly. history is a flow
 * of all entries that updates as they change, and each suspend method forwards straight to the
 * DAO; insert goes through upsert.
 */
package com.example.ShiCe.data

import com.example.ShiCe.data.db.AppDatabase
import com.example.ShiCe.data.db.DownloadHistoryDao
import com.example.ShiCe.data.db.DownloadHistoryEntity

import kotlinx.coroutines.flow.Flow

class DownloadHistoryRepository(database: AppDatabase) {
    private val dao: DownloadHistoryDao = database.downloadHistoryDao()
    val history: Flow<List<DownloadHistoryEntity>> = dao.observeAll()
    suspend fun insert(item: DownloadHistoryEntity) { dao.upsert(item) }
    suspend fun find(id: String) = dao.findById(id)
    suspend fun delete(item: DownloadHistoryEntity) { dao.delete(item) }
    suspend fun clear() { dao.clear() }
}
