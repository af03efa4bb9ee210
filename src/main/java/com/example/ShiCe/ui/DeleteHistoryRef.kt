/*
 * Callable that passes one download history entity to the view model's deleteHistory.
 */
package com.example.ShiCe.ui

import com.example.ShiCe.data.db.DownloadHistoryEntity

class DeleteHistoryRef(private val viewModel: MainViewModel) {
    operator fun invoke(entity: DownloadHistoryEntity) {
        viewModel.deleteHistory(entity)
    }
}
