/*
 * Holds a saved document's URI string, file path and size in bytes.
 */
package com.example.ShiCe.download

data class SavedDocument(
    val uri: String,
    val path: String,
    val sizeBytes: Long
)
