/*
 * Callable that forwards a nullable stage filter value to the view model.
 */
package com.example.ShiCe.ui

class StageFilterRef(private val viewModel: MainViewModel) {
    operator fun invoke(value: String?) {
        viewModel.setStageFilter(value)
    }
}
