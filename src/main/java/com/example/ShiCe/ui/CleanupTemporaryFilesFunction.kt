/*
 * Forwards each no-argument invocation to MainViewModel.cleanupTemporaryFiles, as a function
 * object.
 */
package com.example.ShiCe.ui

class CleanupTemporaryFilesFunction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.cleanupTemporaryFiles()
    }
}
