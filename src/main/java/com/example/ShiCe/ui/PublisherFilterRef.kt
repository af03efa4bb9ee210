/*
 * Callable that forwards a nullable publisher filter value to the view model.
 */
package com.example.ShiCe.ui

class PublisherFilterRef(private val viewModel: MainViewModel) {
    operator fun invoke(value: String?) {
        viewModel.setPublisherFilter(value)
    }
}
