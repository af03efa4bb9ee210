/*
 * Callable that forwards a nullable grade filter value to the view model.
 */
package com.example.ShiCe.ui

class GradeFilterRef(private val viewModel: MainViewModel) {
    operator fun invoke(value: String?) {
        viewModel.setGradeFilter(value)
    }
}
