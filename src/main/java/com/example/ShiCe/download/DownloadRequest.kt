/*
 * Holds the fields a download needs, copied from a Textbook (id, title, timestamp, base) and
 * paired with a task id supplied by the caller.
 */
package com.example.ShiCe.download

import com.example.ShiCe.data.model.Textbook

data class DownloadRequest(
    val taskId: String,
    val bookId: String,
    val title: String,
    val timestamp: String,
    val base: String
) {
    companion object {
        fun from(textbook: Textbook, taskId: String): DownloadRequest {
            return DownloadRequest(
                taskId = taskId,
                bookId = textbook.id,
                title = textbook.title,
                timestamp = textbook.timestamp,
                base = textbook.base
            )
        }
    }
}
