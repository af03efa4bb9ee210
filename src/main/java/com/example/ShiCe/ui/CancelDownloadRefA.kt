/*
 * Callable wrapper that cancels the view model's download when invoked without arguments.
 */
package com.example.ShiCe.ui

class CancelDownloadRefA(private val viewModel: MainViewModel) {
    operator fun invoke() {
        viewModel.cancelDownload()
    }
}
