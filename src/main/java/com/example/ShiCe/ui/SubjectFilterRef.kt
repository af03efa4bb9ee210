/*
 * Callable that forwards a nullable subject filter value to the view model.
 */
package com.example.ShiCe.ui

class SubjectFilterRef(private val viewModel: MainViewModel) {
    operator fun invoke(value: String?) {
        viewModel.setSubjectFilter(value)
    }
}
