/*
 * Suspending callable that forwards a nullable URL to the view model's loadCover and returns the
 * resulting nullable bitmap.
 */
package com.example.ShiCe.ui

import android.graphics.Bitmap

class CoverLoaderRefB(private val viewModel: MainViewModel) {
    suspend operator fun invoke(url: String?): Bitmap? = viewModel.loadCover(url)
}
