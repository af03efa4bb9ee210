/*
 * Suspending callable that passes a nullable URL to the view model's cover loader and returns its
 * bitmap or null.
 */
package com.example.ShiCe.ui

import android.graphics.Bitmap

class CoverLoaderRefA(private val viewModel: MainViewModel) {
    suspend operator fun invoke(url: String?): Bitmap? = viewModel.loadCover(url)
}
