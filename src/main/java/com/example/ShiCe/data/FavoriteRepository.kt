/*
 * Wraps the favorites DAO. favorites is a flow of saved entries, add converts a Textbook with
 * FavoriteEntity.from before calling upsert, and contains and remove work by book id alone.
 */
package com.example.ShiCe.data

import com.example.ShiCe.data.db.AppDatabase
import com.example.ShiCe.data.db.FavoriteDao
import com.example.ShiCe.data.db.FavoriteEntity
import com.example.ShiCe.data.model.Textbook

import kotlinx.coroutines.flow.Flow

class FavoriteRepository(database: AppDatabase) {
    private val dao: FavoriteDao = database.favoriteDao()
    val favorites: Flow<List<FavoriteEntity>> = dao.observeAll()
    suspend fun contains(bookId: String): Boolean = dao.contains(bookId)
    suspend fun add(book: Textbook) { dao.upsert(FavoriteEntity.from(book)) }
    suspend fun remove(bookId: String) { dao.deleteById(bookId) }
}
