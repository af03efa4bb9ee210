/*
 * Immutable snapshot of one download task, from which the UI derives whether it is still running,
 * a 0–1 progress fraction and an average speed string.
 */
package com.example.ShiCe.download

data class DownloadProgress(
    val taskId: String,
    val bookId: String,
    val title: String,
    val stage: DownloadStage,
    val totalPages: Int = 0,
    val completedPages: Int = 0,
    val successfulPages: Int = 0,
    val failedPages: Int = 0,
    val downloadedBytes: Long = 0,
    val startedAt: Long = System.currentTimeMillis(),
    val elapsedSeconds: Long = 0,
    val outputUri: String = "",
    val outputPath: String = "",
    val error: String = "",
    val missingPages: List<Int> = emptyList(),
    val failedStage: DownloadStage? = null
) {
    val isActive: Boolean get() = stage in setOf(
        DownloadStage.PROBING,
        DownloadStage.DOWNLOADING,
        DownloadStage.MERGING,
        DownloadStage.CANCELING
    )

    val progressFraction: Float get() = if (totalPages <= 0) 0f else {
        // Page counts alone fill at most 90% of the bar, or 94% while merging; for example, 50 of
        // 100 pages while downloading gives 0.45.
        val downloadWeight = if (stage == DownloadStage.MERGING) 0.94f else 0.90f
        // Finished and canceling stages use full weight, so 100 of 100 pages reads 1.0.
        val complete = stage in setOf(DownloadStage.COMPLETED, DownloadStage.PARTIAL, DownloadStage.FAILED, DownloadStage.CANCELING, DownloadStage.CANCELED)
        val weight = if (complete) 1f else downloadWeight
        (completedPages.toFloat() / totalPages.toFloat() * weight).coerceIn(0f, 1f)
    }

    /**
     * Average speed since the start: 2,097,152 bytes over 2 s gives 1024 KB/s, which is shown as
     * "1.0 MB/s".
     */
    val speedText: String get() = if (downloadedBytes <= 0L || elapsedSeconds <= 0L) "--" else {
        val kb = downloadedBytes.toDouble() / elapsedSeconds.toDouble() / 1024.0
        if (kb >= 1024.0) "%.1f MB/s".format(kb / 1024.0) else "%.0f KB/s".format(kb)
    }
}
