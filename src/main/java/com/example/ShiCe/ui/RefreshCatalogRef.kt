/*
 * Callable wrapper that asks the view model to refresh the catalog on each invoke.
 */
package com.example.ShiCe.ui

class RefreshCatalogRef(private val viewModel: MainViewModel) {
    operator fun invoke() {
        viewModel.refreshCatalog()
    }
}
