/*
 * Callable that hands one download history entity to the view model's redownload.
 */
package com.example.ShiCe.ui

import com.example.ShiCe.data.db.DownloadHistoryEntity

class RedownloadRef(private val viewModel: MainViewModel) {
    operator fun invoke(entity: DownloadHistoryEntity) {
        viewModel.redownload(entity)
    }
}
