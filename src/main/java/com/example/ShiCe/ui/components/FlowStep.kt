package com.example.ShiCe.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One step of DownloadFlow: its label and its icon.
 */
data class FlowStep(
    val label: String,
    val icon: ImageVector
)
