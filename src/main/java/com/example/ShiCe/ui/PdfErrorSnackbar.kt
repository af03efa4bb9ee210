/*
 * Suspending callable that shows one fixed PDF-related text on the given snackbar host.
 */
package com.example.ShiCe.ui

import androidx.compose.material3.SnackbarHostState

class PdfErrorSnackbar(private val snackbarHost: SnackbarHostState) {
    suspend operator fun invoke() {
        snackbarHost.showSnackbar("\u65e0\u6cd5\u6253\u5f00 PDF")
    }
}
