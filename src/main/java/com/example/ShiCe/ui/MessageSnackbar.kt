/*
 * Binds a snackbar host to one fixed message, and each suspending invoke shows that message
 * through the host.
 */
package com.example.ShiCe.ui

import androidx.compose.material3.SnackbarHostState

class MessageSnackbar(private val snackbarHost: SnackbarHostState, private val msg: String) {
    suspend operator fun invoke() {
        snackbarHost.showSnackbar(msg)
    }
}
