/*
 * Carries the matched books, a total count and a relaxed flag from a search.
 */
package com.example.ShiCe.data.model

data class SearchResponse(
    val books: List<Textbook>,
    val total: Int,
    val relaxed: Boolean,
)
