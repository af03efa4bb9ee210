/*
 * Stores a favorited textbook as a Room row in the favorite_books table and converts between that
 * row and the Textbook model. from() builds a row from a Textbook and stamps it with a creation
 * time. toTextbook() turns a stored row back into the model the rest of the app uses.
 */
package com.example.ShiCe.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.ShiCe.data.model.Textbook

/**
 * bookId is the primary key, so the table holds at most one row per book id.
 */
@Entity(tableName = "favorite_books")
data class FavoriteEntity(
    @PrimaryKey val bookId: String,
    val title: String,
    val stage: String,
    val grade: String,
    val subject: String,
    val version: String,
    val size: Long,
    val sizeText: String,
    val updateTime: String,
    val timestamp: String,
    val base: String,
    val publisher: String,
    val category: String,
    val searchText: String,
    val compactSearchText: String,
    val createdAt: Long,
) {
    /**
     * Copies each field back, with bookId becoming id; createdAt is not carried over, so the
     * favoriting time is lost in the Textbook.
     */
    fun toTextbook(): Textbook {
        return Textbook(
            id = bookId,
            title = title,
            stage = stage,
            grade = grade,
            subject = subject,
            version = version,
            size = size,
            sizeText = sizeText,
            updateTime = updateTime,
            timestamp = timestamp,
            base = base,
            publisher = publisher,
            category = category,
            searchText = searchText,
            compactSearchText = compactSearchText,
        )
    }

    companion object {
        /**
         * createdAt defaults to the epoch milliseconds at the moment of the call; pass an explicit
         * value to keep an existing time instead.
         */
        fun from(book: Textbook, createdAt: Long = System.currentTimeMillis()): FavoriteEntity {
            return FavoriteEntity(
                bookId = book.id,
                title = book.title,
                stage = book.stage,
                grade = book.grade,
                subject = book.subject,
                version = book.version,
                size = book.size,
                sizeText = book.sizeText,
                updateTime = book.updateTime,
                timestamp = book.timestamp,
                base = book.base,
                publisher = book.publisher,
                category = book.category,
                searchText = book.searchText,
                compactSearchText = book.compactSearchText,
                createdAt = createdAt,
            )
        }
    }
}
