/*
 * Callable wrapper that passes a Textbook to the view model's toggleFavorite.
 */
package com.example.ShiCe.ui

import com.example.ShiCe.data.model.Textbook

class ToggleFavoriteRefB(private val viewModel: MainViewModel) {
    operator fun invoke(book: Textbook) {
        viewModel.toggleFavorite(book)
    }
}
