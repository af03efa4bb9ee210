/*
 * Callable wrapper whose no-argument invoke asks the view model to cancel the download.
 */
package com.example.ShiCe.ui

class CancelDownloadRefB(private val viewModel: MainViewModel) {
    operator fun invoke() {
        viewModel.cancelDownload()
    }
}
