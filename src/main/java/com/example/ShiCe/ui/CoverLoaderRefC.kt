/*
 * Suspending callable that hands a nullable URL to the view model's cover loader and returns its
 * nullable bitmap.
 */
package com.example.ShiCe.ui

import android.graphics.Bitmap

class CoverLoaderRefC(private val viewModel: MainViewModel) {
    suspend operator fun invoke(url: String?): Bitmap? = viewModel.loadCover(url)
}
