/*
 * Holds the context, the notification permission launcher, the view model and the pending-book
 * state, so a caller needs only a Textbook to start a download request.
 */
package com.example.ShiCe.ui

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.example.ShiCe.data.model.Textbook

class RequestDownloadRef(
    private val context: Context,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val viewModel: MainViewModel,
    private val pendingBook: MutableState<Textbook?>,
) {
    operator fun invoke(book: Textbook) {
        // Passes the book, together with every stored dependency, to the package-level
        // requestDownload function.
        requestDownload(context, notificationPermission, viewModel, pendingBook, book)
    }
}
