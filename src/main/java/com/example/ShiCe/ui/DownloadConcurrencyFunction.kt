/*
 * Passes each Int argument unchanged to MainViewModel.updateDownloadConcurrency, as a callback.
 */
package com.example.ShiCe.ui

class DownloadConcurrencyFunction(
    private val viewModel: MainViewModel
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        viewModel.updateDownloadConcurrency(p1)
    }
}
