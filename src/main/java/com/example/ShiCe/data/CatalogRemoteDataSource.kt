/*
 * Downloads a textbook catalog that is split across JSON shards and merges it into one
 * CatalogSnapshot. fetch first calls fetchShardUrls, which reads the shard list from an entry
 * document and uses the fixed fallback list when that request fails or yields no usable URL. Each
 * shard is then requested in turn. A failed request or an unparsable body is recorded as an error
 * status and the loop moves on, so one bad shard never aborts the load. Progress is reported
 * through onProgress, from 0.08 up to 1.
 */
package com.example.ShiCe.data

import com.example.ShiCe.data.model.CatalogSnapshot
import com.example.ShiCe.data.model.ShardStatus
import com.example.ShiCe.data.model.Textbook
import com.example.ShiCe.data.network.PlatformHttpClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class CatalogRemoteDataSource(
    private val httpClient: PlatformHttpClient,
    private val entryUrl: String = CatalogRepository.SHARD_ENTRY_URL,
    private val fallbackUrls: List<String> = CatalogRepository.SHARD_FALLBACK_URLS,
    private val logger: AppLogger? = null,
) {
    suspend fun fetch(onProgress: (Float) -> Unit = {}): CatalogSnapshot {
        onProgress(0.08f)
        val shardUrls = fetchShardUrls()
        onProgress(0.14f)

        logger?.info("教材库", "开始加载 ${shardUrls.size} 个分片")
        // A linked map keeps first-seen order. A book whose id repeats replaces the earlier one in
        // place, but each shard still counts it, so shard counts can add up to more than
        // books.size.
        val allBooksById = linkedMapOf<String, Textbook>()
        val shardStatuses = mutableListOf<ShardStatus>()

        for (url in shardUrls) {
            // The shard name is the last path segment without ".json". It names the shard in logs
            // and statuses.
            val shardName = url.substringAfterLast('/').removeSuffix(".json")
            val response = httpClient.get(url, PlatformHttpClient.DEFAULT_HEADERS, 90L)
            if (response == null) {
                logger?.error("教材库", "$shardName 请求失败，没有收到响应")
                shardStatuses += ShardStatus(shardName, "error", count = 0)
                // With 4 shards, after the second one the progress is 0.14 + 0.82 * 2 / 4 = 0.55.
                // After the last shard it reaches 0.96, and the final step reports 1.
                onProgress(0.14f + 0.82f * shardStatuses.size / shardUrls.size.coerceAtLeast(1))
                continue
            }
            if (!response.isSuccessful) {
                logger?.error("教材库", "$shardName HTTP ${response.statusCode}")
                shardStatuses += ShardStatus(shardName, "error", count = 0)
                onProgress(0.14f + 0.82f * shardStatuses.size / shardUrls.size.coerceAtLeast(1))
                continue
            }
            // Any failure to build an array from the decoded body becomes null here, so it takes
            // the error path.
            val array = runCatching { JSONArray(response.body.decodeToString()) }.getOrNull()
            if (array == null) {
                logger?.error("教材库", "$shardName 返回内容不是有效 JSON 数组")
                shardStatuses += ShardStatus(shardName, "error", count = 0)
                onProgress(0.14f + 0.82f * shardStatuses.size / shardUrls.size.coerceAtLeast(1))
                continue
            }

            var count = 0
            for (index in 0 until array.length()) {
                // Entries that are not JSON objects are skipped and not counted.
                val item = array.optJSONObject(index) ?: continue
                val textbook = try {
                    TextbookParser.parseJson(item)
                } catch (error: Throwable) {
                    // Only a failure on the shard's first entry is logged
                    if (index == 0) {
                        logger?.error("教材库", "$shardName 第 1 本解析异常", error)
                    }
                    null
                } ?: continue
                // Books with a blank id are dropped and not counted.
                if (textbook.id.isNotBlank()) {
                    allBooksById[textbook.id] = textbook
                    count += 1
                }
            }
            // A shard is marked "ok" even when none of its entries parsed, so its count is 0.
            shardStatuses += ShardStatus(shardName, "ok", count)
            logger?.info("教材库", "$shardName 解析 $count 本")
            onProgress(0.14f + 0.82f * shardStatuses.size / shardUrls.size.coerceAtLeast(1))
        }

        // lastLoad is a minute-precision display string, while loadedAt holds epoch milliseconds.
        val snapshot = CatalogSnapshot(
            books = allBooksById.values.toList(),
            shards = shardStatuses,
            lastLoad = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date()),
            loadedAt = System.currentTimeMillis(),
        )
        logger?.info("教材库", "加载结束，共 ${snapshot.books.size} 本，成功分片 ${snapshot.availableShardCount} 个")
        onProgress(1f)
        return snapshot
    }

    private suspend fun fetchShardUrls(): List<String> {
        val response = httpClient.get(entryUrl, PlatformHttpClient.DEFAULT_HEADERS, 30L)
        if (response == null) {
            logger?.error("教材库", "动态入口请求失败，改用兜底分片")
            return fallbackUrls
        }
        if (!response.isSuccessful) {
            logger?.error("教材库", "动态入口 HTTP ${response.statusCode}，改用兜底分片")
            return fallbackUrls
        }

        val text = response.body.decodeToString()
        // The "urls" field may be a comma-separated string or a JSON array. Any other type, or
        // malformed JSON, gives an empty list. The filter keeps only entries starting with "http",
        // which also removes blanks left by stray commas.
        val urls = runCatching {
            val json = JSONObject(text)
            when (val urlsField = json.opt("urls")) {
                is String -> urlsField.split(',').map { it.trim() }
                is JSONArray -> List(urlsField.length()) { index -> urlsField.optString(index).trim() }
                else -> emptyList()
            }
        }.getOrDefault(emptyList()).filter { it.startsWith("http") }

        return if (urls.isNotEmpty()) {
            logger?.info("教材库", "动态入口返回 ${urls.size} 个分片")
            urls
        } else {
            logger?.warn("教材库", "动态入口没有有效 URL，改用兜底分片")
            fallbackUrls
        }
    }
}
