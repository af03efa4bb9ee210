/*
 * Exposes MainViewModel.clearFinishedDownload as a no-argument function, and each call delegates
 * once.
 */
package com.example.ShiCe.ui

class ClearFinishedDownloadFunction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearFinishedDownload()
    }
}
