/*
 * Forwards each Boolean argument unchanged to MainViewModel.updateKeepTemporaryFiles, as a
 * callback.
 */
package com.example.ShiCe.ui

class KeepTemporaryFilesFunction(
    private val viewModel: MainViewModel
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        viewModel.updateKeepTemporaryFiles(p1)
    }
}
