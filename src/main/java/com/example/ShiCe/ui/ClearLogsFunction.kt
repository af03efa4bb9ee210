/*
 * Adapts MainViewModel.clearLogs into a plain () -> Unit callback value.
 */
package com.example.ShiCe.ui

class ClearLogsFunction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearLogs()
    }
}
