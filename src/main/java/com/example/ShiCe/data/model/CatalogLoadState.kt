/*
 * Tracks catalog loading progress, the current snapshot and an optional error message.
 */
package com.example.ShiCe.data.model

data class CatalogLoadState(
    val loading: Boolean = false,
    val progress: Float = 0f,
    val snapshot: CatalogSnapshot = CatalogSnapshot(),
    val error: String? = null,
)
