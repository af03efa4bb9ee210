/*
 * Declares the Room row for the download_history table, keyed by id, with every column non-null,
 * sizes and times stored as Long and all other fields as text.
 */
package com.example.ShiCe.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "download_history")
data class DownloadHistoryEntity(
    @PrimaryKey val id: String,
    val title: String,
    val bookId: String,
    val timestamp: String,
    val base: String,
    val outputUri: String,
    val outputPath: String,
    val sizeBytes: Long,
    val status: String,
    val createdAt: Long,
    val completedAt: Long,
    val error: String,
    val missingPages: String
)
