/*
 * Holds one optional value per library filter; null means that filter is off.
 */
package com.example.ShiCe.ui

internal data class LibraryFilterSelection(
    val stage: String? = null,
    val grade: String? = null,
    val subject: String? = null,
    val volume: String? = null,
    val publisher: String? = null,
)
