/*
 * Callable that passes a Textbook to the view model's toggleFavorite on each invoke.
 */
package com.example.ShiCe.ui

import com.example.ShiCe.data.model.Textbook

class ToggleFavoriteRefA(private val viewModel: MainViewModel) {
    operator fun invoke(book: Textbook) {
        viewModel.toggleFavorite(book)
    }
}
