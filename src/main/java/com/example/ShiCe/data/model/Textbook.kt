/*
 * Holds one catalog textbook's descriptive fields, its size in bytes and as display text, two
 * search strings, and a cover link built from its base.
 */
package com.example.ShiCe.data.model

/** Textbook catalog entry. */
data class Textbook(
    val id: String,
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
    val compactSearchText: String
) {
    val coverUrl get() = "$base/1.jpg"
}
