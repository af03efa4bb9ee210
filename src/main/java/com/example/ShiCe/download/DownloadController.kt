package com.example.ShiCe.download

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the one download task the app runs at a time and its cancel request.
 */
class DownloadController {
    private val _current = MutableStateFlow<DownloadProgress?>(null)
    val current: StateFlow<DownloadProgress?> = _current.asStateFlow()

    @Volatile
    private var cancelRequested = false

    /**
     * Refuses (false) while a task is active; otherwise the request becomes the current task at
     * PROBING, and an earlier cancel request is forgotten.
     */
    @Synchronized
    fun start(request: DownloadRequest): Boolean {
        if (_current.value?.isActive == true) return false
        cancelRequested = false
        _current.value = DownloadProgress(
            taskId = request.taskId,
            bookId = request.bookId,
            title = request.title,
            stage = DownloadStage.PROBING
        )
        return true
    }

    fun update(transform: (DownloadProgress) -> DownloadProgress) {
        _current.update { it?.let(transform) }
    }

    /**
     * The engine sees the request between pages; an active task shows CANCELING until then.
     */
    fun requestCancel() {
        cancelRequested = true
        _current.update { if (it?.isActive == true) it.copy(stage = DownloadStage.CANCELING) else it }
    }

    fun isCancellationRequested(): Boolean = cancelRequested

    /**
     * Drops a finished task; an active one stays.
     */
    fun clearFinished() {
        _current.update { if (it?.isActive == true) it else null }
    }
}
