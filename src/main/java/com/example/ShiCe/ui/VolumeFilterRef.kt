/*
 * Callable that forwards a nullable volume filter value to the view model.
 */
package com.example.ShiCe.ui

class VolumeFilterRef(private val viewModel: MainViewModel) {
    operator fun invoke(value: String?) {
        viewModel.setVolumeFilter(value)
    }
}
