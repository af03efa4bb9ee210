/*
 * Runs one download task from start to finish. It records a "downloading" history row, probes the
 * page count, and fetches pages in parallel into a per-book temp directory. It then merges those
 * pages into a PDF, hands the PDF to the document store and writes a final history row. Progress
 * goes through the controller, whose stage moves PROBING, DOWNLOADING, MERGING, then COMPLETED or
 * PARTIAL, with CANCELED and FAILED as exits from any point. Every history row written for a task
 * uses the task id as its id, and the temp pages are removed at the end unless keepTemporaryFiles
 * is set.
 */
package com.example.ShiCe.download

import android.content.Context
import com.example.ShiCe.data.AppLogger
import com.example.ShiCe.data.DownloadHistoryRepository
import com.example.ShiCe.data.SettingsRepository
import com.example.ShiCe.data.db.DownloadHistoryEntity
import com.example.ShiCe.data.network.PlatformHttpClient
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class DownloadEngine(
    context: Context,
    httpClient: PlatformHttpClient,
    private val controller: DownloadController,
    private val historyRepository: DownloadHistoryRepository,
    private val settingsRepository: SettingsRepository,
    private val documentStore: DocumentStore,
    private val logger: AppLogger
) {
    private val appContext = context.applicationContext
    private val pageDownloader = PageDownloader(httpClient)
    private val pdfBuilder = PdfBuilder()

    suspend fun run(request: DownloadRequest) {
        // The directory name is the first 12 characters of bookId, or the taskId when that prefix
        // is blank.
        val tempDir = File(appContext.filesDir, "download_tmp/${request.bookId.take(12).ifBlank { request.taskId }}")
        tempDir.mkdirs()
        // Declared outside the try so the failure handler can record it, but it is only assigned
        // after the PDF is built, so a failure while probing or downloading records an empty list.
        var missingPages = emptyList<Int>()
        try {
            logger.info("下载", "开始：${request.title}")
            historyRepository.insert(request.toHistory("downloading"))
            controller.update { it.copy(stage = DownloadStage.PROBING) }
            val total = pageDownloader.probePages(request.base)
            // error() throws IllegalStateException, which the generic catch below turns into a
            // FAILED state carrying this message.
            if (total <= 0) error("无法探测到教材页数，请稍后重试")
            logger.info("下载", "${request.title} 探测到 $total 页")
            controller.update {
                it.copy(
                    stage = DownloadStage.DOWNLOADING,
                    totalPages = total,
                    elapsedSeconds = (System.currentTimeMillis() - it.startedAt) / 1000
                )
            }

            val settings = settingsRepository.settings.value
            // Non-positive configured values fall back to 8 parallel downloads.
            val maxConcurrentDownloads = settings.downloadConcurrency.takeIf { it > 0 } ?: PageDownloader.DEFAULT_CONCURRENCY
            logger.info("下载", "${request.title} 使用 $maxConcurrentDownloads 个下载线程")
            // These counters are atomic so the counts stay consistent if the page callback runs
            // from parallel workers.
            val successful = AtomicInteger(0)
            val failed = AtomicInteger(0)
            val bytes = AtomicLong(0L)
            val completed = AtomicInteger(0)
            pageDownloader.downloadPages(
                base = request.base,
                totalPages = total,
                directory = tempDir,
                retries = settings.retryCount,
                concurrency = maxConcurrentDownloads,
                shouldCancel = controller::isCancellationRequested
            ) { page, result ->
                if (result.success) {
                    successful.incrementAndGet()
                    bytes.addAndGet(result.bytes)
                } else {
                    failed.incrementAndGet()
                    logger.warn("下载", "${request.title} 第 $page 页下载失败")
                }
                // Successes and failures both count, so doneCount reaches total once every page
                // has been tried; with 57 pages, progress is logged at 20 and 40 only.
                val doneCount = completed.incrementAndGet()
                if (doneCount % 20 == 0) {
                    logger.info("下载", "${request.title} 已完成 $doneCount/$total 页")
                }
                // Each update copies the counts from the atomics rather than adding to the
                // previous state, so an update applied late still shows every page counted so far.
                controller.update {
                    it.copy(
                        completedPages = doneCount,
                        successfulPages = successful.get(),
                        failedPages = failed.get(),
                        downloadedBytes = bytes.get(),
                        elapsedSeconds = (System.currentTimeMillis() - it.startedAt) / 1000
                    )
                }
            }

            // shouldCancel lets the downloader stop early, and this check keeps a canceled run
            // from merging whatever pages arrived.
            if (controller.isCancellationRequested()) {
                finishCanceled(request, tempDir)
                return
            }

            controller.update { it.copy(stage = DownloadStage.MERGING, elapsedSeconds = (System.currentTimeMillis() - it.startedAt) / 1000) }
            logger.info("下载", "${request.title} 开始合并 PDF")
            // The PDF is built in the cache directory and deleted once the document store has
            // saved it.
            val pdfFile = File(appContext.cacheDir, "pdf/${request.title.safeFileName()}.pdf")
            val pdfResult = pdfBuilder.build(tempDir, pdfFile, total)
            missingPages = pdfResult.missingPages
            val saved = documentStore.save(pdfResult.file, "${request.title.safeFileName()}.pdf")
            // The outcome comes from the builder's missing-page list, and the final update
            // replaces the download-phase counters with the builder's numbers.
            val status = if (pdfResult.missingPages.isEmpty()) "success" else "partial"
            historyRepository.insert(
                request.toHistory(
                    status = status,
                    outputUri = saved.uri,
                    outputPath = saved.path,
                    sizeBytes = saved.sizeBytes,
                    missingPages = pdfResult.missingPages
                )
            )
            logger.info("保存", "${request.title} -> ${saved.path}，${saved.sizeBytes} bytes，缺失 ${pdfResult.missingPages.size} 页")
            controller.update {
                it.copy(
                    stage = if (status == "success") DownloadStage.COMPLETED else DownloadStage.PARTIAL,
                    successfulPages = pdfResult.successfulPages,
                    failedPages = pdfResult.missingPages.size,
                    elapsedSeconds = (System.currentTimeMillis() - it.startedAt) / 1000,
                    outputUri = saved.uri,
                    outputPath = saved.path,
                    missingPages = pdfResult.missingPages
                )
            }
            pdfFile.delete()
            // The setting is read again here, so a change made during the download still applies.
            if (!settingsRepository.settings.value.keepTemporaryFiles) tempDir.deleteRecursively()
        } catch (cancellation: CancellationException) {
            finishCanceled(request, tempDir)
            throw cancellation
        } catch (e: Exception) {
            // The stage is read before the FAILED update overwrites it, so failedStage shows where
            // the run stopped; it falls back to PROBING when there is no current state.
            val stage = controller.current.value?.stage ?: DownloadStage.PROBING
            logger.error("下载", "${request.title} 失败", e)
            historyRepository.insert(request.toHistory(status = "failed", error = e.message.orEmpty(), missingPages = missingPages))
            controller.update {
                it.copy(
                    stage = DownloadStage.FAILED,
                    elapsedSeconds = (System.currentTimeMillis() - it.startedAt) / 1000,
                    error = e.message ?: "下载失败",
                    failedStage = stage
                )
            }
        }
    }

    /**
     * This is reached both from the cooperative cancel check and from the coroutine-cancellation
     * handler, and it records no missing pages.
     */
    private suspend fun finishCanceled(request: DownloadRequest, tempDir: File) {
        val stage = controller.current.value?.stage ?: DownloadStage.PROBING
        historyRepository.insert(request.toHistory(status = "canceled", error = "已取消"))
        controller.update {
            it.copy(
                stage = DownloadStage.CANCELED,
                elapsedSeconds = (System.currentTimeMillis() - it.startedAt) / 1000,
                error = "已取消",
                failedStage = stage
            )
        }
        if (!settingsRepository.settings.value.keepTemporaryFiles) tempDir.deleteRecursively()
    }

    /**
     * createdAt is set to the current time on each call, so every insert for a task carries a new
     * creation time.
     */
    private fun DownloadRequest.toHistory(
        status: String,
        outputUri: String = "",
        outputPath: String = "",
        sizeBytes: Long = 0L,
        error: String = "",
        missingPages: List<Int> = emptyList()
    ): DownloadHistoryEntity {
        val now = System.currentTimeMillis()
        return DownloadHistoryEntity(
            id = taskId,
            title = title,
            bookId = bookId,
            timestamp = timestamp,
            base = base,
            outputUri = outputUri,
            outputPath = outputPath,
            sizeBytes = sizeBytes,
            status = status,
            createdAt = now,
            // Only terminal states record a finish time.
            completedAt = if (status in setOf("success", "partial", "failed", "canceled")) now else 0L,
            error = error,
            missingPages = missingPages.joinToString(",")
        )
    }

    /**
     * Strips the reserved file-name characters and control characters, collapses whitespace, trims
     * spaces and dots, and caps the result at 180 characters. For example, "  a/b: c.  " becomes
     * "ab c". A name that ends up blank falls back to a fixed default.
     */
    private fun String.safeFileName(): String = replace(Regex("[<>:\"/\\\\|?*\u0000-\u001F]"), "")
        .replace(Regex("\\s+"), " ")
        .trim()
        .trim('.')
        .take(180)
        .ifBlank { "教材" }
}
