/*
 * Callable that passes an integer retry count straight to the view model's updateRetryCount.
 */
package com.example.ShiCe.ui

class UpdateRetryCountRef(private val viewModel: MainViewModel) {
    operator fun invoke(count: Int) {
        viewModel.updateRetryCount(count)
    }
}
