/*
 * Callable that forwards a Textbook to the view model to toggle its favorite state.
 */
package com.example.ShiCe.ui

import com.example.ShiCe.data.model.Textbook

class ToggleFavoriteRefC(private val viewModel: MainViewModel) {
    operator fun invoke(book: Textbook) {
        viewModel.toggleFavorite(book)
    }
}
