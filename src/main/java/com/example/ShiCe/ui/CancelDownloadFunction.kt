/*
 * Wraps MainViewModel.cancelDownload as a no-argument function object, forwarding each invocation.
 */
package com.example.ShiCe.ui

class CancelDownloadFunction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelDownload()
    }
}
