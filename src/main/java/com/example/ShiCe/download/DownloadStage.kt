/*
 * Lifecycle states of a download task, including cancellation and the terminal outcomes.
 */
package com.example.ShiCe.download

enum class DownloadStage {
    IDLE,
    PROBING,
    DOWNLOADING,
    MERGING,
    COMPLETED,
    PARTIAL,
    FAILED,
    CANCELING,
    CANCELED
}
