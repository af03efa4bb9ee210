/*
 * Finds how many numbered jpg pages exist under a base URL and downloads them into a directory.
 * Each request tries the CDN nodes in order, rewriting the base with nodeUrl. A page counts as
 * present only on status 200 with a body larger than MIN_PAGE_BYTES. probePages builds on
 * checkPage, while downloadPages runs downloadPage concurrently in batches and reports each result
 * through a callback.
 */
package com.example.ShiCe.download

import com.example.ShiCe.data.network.PlatformHttpClient
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

/** 分页（jpg）按页探测与并发下载。 */
class PageDownloader(
    private val httpClient: PlatformHttpClient,
    private val nodeUrl: (base: String, node: String) -> String = ::withNode,
) {
    /** 依次尝试各节点；响应体不超过 MIN_PAGE_BYTES → 认为该页不存在。 */
    suspend fun checkPage(base: String, page: Int, timeoutSeconds: Long = 8): Boolean {
        // Returns on the first node that serves the page, and false only after every node fails or
        // answers with too small a body.
        for (node in CDN_NODES) {
            coroutineContext.ensureActive()
            val response = httpClient.get(
                "${nodeUrl(base, node)}/$page.jpg",
                PlatformHttpClient.DEFAULT_HEADERS,
                timeoutSeconds,
            )
            if (response != null && response.statusCode == 200 && response.body.size > MIN_PAGE_BYTES) {
                return true
            }
        }
        return false
    }

    /** 指数跨步 + 二分查找页数。 */
    suspend fun probePages(base: String): Int {
        var step = 32
        // Doubles the probe through 32, 64, 128… until a page is missing or the step passes
        // MAX_PAGES. For example, if 32 and 64 are present and 128 is missing, step ends at 128.
        while (true) {
            if (!checkPage(base, step)) break
            step *= 2
            if (step > MAX_PAGES) break
        }
        // 首次探测即失败时，页数可能小于起始跨步的一半，需从第 1 页开始查找
        var lo = if (step == 32) 1 else max(1, step / 2)
        // In that example the search covers 64..128. When the step passes MAX_PAGES, step is 2048,
        // so lo and hi both become 1024.
        var hi = min(step, MAX_PAGES)
        var found = 0
        // Assumes the pages run without gaps from 1 and keeps the highest present page, so found
        // stays 0 when page 1 is missing.
        while (lo <= hi) {
            coroutineContext.ensureActive()
            val mid = (lo + hi) / 2
            if (checkPage(base, mid)) {
                found = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        return found
    }

    suspend fun downloadPage(base: String, page: Int, directory: File, retries: Int): PageResult {
        val target = File(directory, String.format("%04d.jpg", page))
        // A file already on disk above the size threshold is reported as a success without a
        // request, using its file length.
        if (target.exists() && target.length() > MIN_PAGE_BYTES) {
            return PageResult(target, true, target.length())
        }
        // Makes retries + 1 passes over all nodes, so retries = 2 allows up to 9 requests.
        repeat(retries + 1) {
            for (node in CDN_NODES) {
                coroutineContext.ensureActive()
                val response = httpClient.get(
                    "${nodeUrl(base, node)}/$page.jpg",
                    PlatformHttpClient.DEFAULT_HEADERS,
                    30,
                )
                if (response != null && response.statusCode == 200 && response.body.size > MIN_PAGE_BYTES) {
                    // Writing to a .part file first keeps a partly written target from passing the
                    // size check above later. If the rename fails, the body is written to the
                    // target directly.
                    val temp = File(directory, target.name + ".part")
                    temp.writeBytes(response.body)
                    if (!temp.renameTo(target)) {
                        target.writeBytes(response.body)
                        temp.delete()
                    }
                    return PageResult(target, true, response.body.size.toLong())
                }
            }
        }
        return PageResult(target, false, 0)
    }

    suspend fun downloadPages(
        base: String,
        totalPages: Int,
        directory: File,
        retries: Int,
        concurrency: Int = DEFAULT_CONCURRENCY,
        shouldCancel: () -> Boolean,
        onPageFinished: suspend (page: Int, result: PageResult) -> Unit,
    ) {
        (1..totalPages).toList().chunked(concurrency.coerceAtLeast(1)).forEach { batch ->
            if (shouldCancel()) return
            // Each batch must finish before the next one starts. For example, 20 pages with
            // concurrency 8 give batches of 8, 8 and 4.
            coroutineScope {
                batch.map { page ->
                    async {
                        coroutineContext.ensureActive()
                        // A page skipped after cancellation gets no onPageFinished call.
                        if (shouldCancel()) return@async
                        onPageFinished(page, downloadPage(base, page, directory, retries))
                    }
                }.awaitAll()
            }
        }
    }

    companion object {
        const val DEFAULT_CONCURRENCY = 8
        private const val MIN_PAGE_BYTES = 1000
        private const val MAX_PAGES = 1024

        /**
         * The list order is the order in which nodes are tried for each page.
         */
        val CDN_NODES = listOf("r1", "r2", "r3")

        /** 把 host 段替换为指定节点：host 形如 `r1-ndr.ykt.cbern.com.cn`。 */
        fun withNode(base: String, node: String): String =
            base.replaceFirst(Regex("https?://[^/]+/"), "https://$node-ndr.ykt.cbern.com.cn/")
    }
}
