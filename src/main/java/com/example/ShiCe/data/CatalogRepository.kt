/*
 * Keeps the textbook catalog in a state flow that observers can collect. It fills that flow from a
 * JSON cache in the app's files directory or from the remote data source. load returns early when
 * books are already present. Otherwise, under a mutex, it tries a cache no older than 24 hours,
 * then fetches remotely while reporting progress and writes the result back to the cache. If the
 * fetch fails it falls back to a cache of any age. search only looks at the books currently held
 * in the state, so it finds nothing until load has filled it.
 */
package com.example.ShiCe.data

import android.content.Context

import com.example.ShiCe.data.model.CatalogLoadState
import com.example.ShiCe.data.model.CatalogSnapshot
import com.example.ShiCe.data.model.SearchResponse
import com.example.ShiCe.data.model.ShardStatus
import com.example.ShiCe.data.model.Textbook
import com.example.ShiCe.data.network.PlatformHttpClient

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

class CatalogRepository(
    context: Context,
    private val httpClient: PlatformHttpClient,
    private val logger: AppLogger,
    private val remoteDataSource: CatalogRemoteDataSource = CatalogRemoteDataSource(httpClient, logger = logger),
) {
    private val appContext = context.applicationContext
    /**
     * The cache sits in internal app storage, so it survives restarts and is read back by both
     * readFreshCache and readAnyCache.
     */
    private val cacheFile = File(appContext.filesDir, CATALOG_CACHE_FILE)
    private val loadMutex = Mutex()

    /**
     * The state starts as loading at 0.01 so observers can show progress before load has run.
     */
    private val _state = MutableStateFlow(CatalogLoadState(loading = true, progress = 0.01f))
    val state: StateFlow<CatalogLoadState> = _state.asStateFlow()

    /**
     * Without force, this returns at once when books are already loaded; force skips both the
     * in-memory check and the fresh cache and always fetches.
     */
    suspend fun load(force: Boolean = false) {
        if (!force && _state.value.snapshot.books.isNotEmpty()) return
        loadMutex.withLock {
            // The check is repeated inside the lock so callers that waited on the mutex return
            // here instead of fetching a second time after the first caller has filled the state.
            if (!force && _state.value.snapshot.books.isNotEmpty()) return
            val cached = if (force) null else readFreshCache()
            if (cached != null) {
                logger.info("教材库", "使用 24 小时内的本地缓存：${cached.books.size} 本")
                _state.value = CatalogLoadState(snapshot = cached)
                return
            }
            // This keeps the current snapshot visible while progress restarts at 0.03 and any
            // previous error is cleared.
            _state.value = _state.value.copy(loading = true, progress = 0.03f, error = null)
            try {
                // Fetch progress is clamped to at most 0.99 so that only the success branch
                // reports 1.
                val loaded = remoteDataSource.fetch { progress ->
                    _state.value = _state.value.copy(loading = true, progress = progress.coerceIn(0f, 0.99f))
                }
                // An empty result is treated as a failure, so the catch block falls back to the
                // old cache and an empty list is never written over it.
                if (loaded.books.isEmpty()) throw IllegalStateException("教材库暂时不可用，请稍后重试")
                writeCache(loaded)
                logger.info("教材库", "缓存已更新：${loaded.books.size} 本")
                // A new state object replaces the old one, which drops the loading flag copied in
                // during the fetch and any earlier error.
                _state.value = CatalogLoadState(progress = 1f, snapshot = loaded)
            } catch (exception: Exception) {
                logger.error("教材库", "加载失败，尝试使用旧缓存", exception)
                // Any age is accepted here, so a stale snapshot still shows next to the error;
                // with no readable cache the snapshot is empty.
                val oldCache = readAnyCache()
                _state.value = CatalogLoadState(
                    progress = 0.0f,
                    snapshot = oldCache ?: CatalogSnapshot(),
                    error = exception.message ?: "教材库加载失败",
                )
            }
        }
    }

    fun search(query: String, limit: Int = 100): SearchResponse =
        TextbookParser.search(_state.value.snapshot.books, query, limit)

    /**
     * Returns the cache only if it has books and its age is between 0 and 24 hours. For example, a
     * snapshot saved 25 hours ago is past CACHE_TTL_MILLIS and gives null, and a saved_at in the
     * future gives a negative age and is also rejected.
     */
    private fun readFreshCache() = readAnyCache()?.takeIf {
        val age = System.currentTimeMillis() - it.loadedAt
        it.books.isNotEmpty() && age in 0..CACHE_TTL_MILLIS
    }

    /**
     * Any read or parse failure becomes null through runCatching. A missing books array returns
     * null from the whole function, while a missing shards array only yields an empty list.
     */
    private fun readAnyCache(): CatalogSnapshot? {
        if (!cacheFile.exists()) return null
        return runCatching {
            val root = JSONObject(cacheFile.readText())
            val books = root.optJSONArray("books") ?: return null
            val shards = root.optJSONArray("shards")
            CatalogSnapshot(
                books = buildList {
                    // Entries that are not JSON objects are skipped instead of failing the whole
                    // cache.
                    for (index in 0 until books.length()) books.optJSONObject(index)?.let { add(it.toTextbook()) }
                },
                shards = shards?.let {
                    buildList {
                        for (index in 0 until it.length()) {
                            val item = it.optJSONObject(index) ?: continue
                            add(ShardStatus(item.optString("name"), item.optString("status"), item.optInt("count")))
                        }
                    }
                }.orEmpty(),
                lastLoad = root.optString("last_load"),
                loadedAt = root.optLong("saved_at"),
            )
        }.getOrNull()
    }

    private fun writeCache(snapshot: CatalogSnapshot) {
        // Errors are swallowed so that a failed cache write never undoes a load that has already
        // succeeded.
        runCatching {
            val root = JSONObject()
                .put("saved_at", snapshot.loadedAt)
                .put("last_load", snapshot.lastLoad)
                .put("books", JSONArray().also { array -> snapshot.books.forEach { array.put(it.toJson()) } })
                .put(
                    "shards",
                    JSONArray().also { array ->
                        snapshot.shards.forEach { shard ->
                            array.put(
                                JSONObject()
                                    .put("name", shard.name)
                                    .put("status", shard.status)
                                    .put("count", shard.count)
                            )
                        }
                    },
                )
            // Write to a temporary file and rename it; fall back to a direct write if the rename fails.
            val temp = File(cacheFile.parentFile, "${cacheFile.name}.tmp")
            temp.writeText(root.toString())
            if (!temp.renameTo(cacheFile)) {
                cacheFile.writeText(root.toString())
                temp.delete()
            }
        }
    }

    /**
     * These keys must match the ones read in toTextbook; a key changed on only one side reads back
     * as the opt default, such as an empty string or 0.
     */
    private fun Textbook.toJson() = JSONObject()
        .put("id", id).put("title", title).put("stage", stage).put("grade", grade)
        .put("subject", subject).put("version", version).put("size", size)
        .put("size_text", sizeText).put("update_time", updateTime).put("ts", timestamp)
        .put("base", base).put("publisher", publisher).put("category", category)
        .put("search1", searchText).put("search2", compactSearchText)

    private fun JSONObject.toTextbook() = Textbook(
        id = optString("id"),
        title = optString("title"),
        stage = optString("stage"),
        grade = optString("grade"),
        subject = optString("subject"),
        version = optString("version"),
        size = optLong("size"),
        sizeText = optString("size_text"),
        updateTime = optString("update_time"),
        timestamp = optString("ts"),
        base = optString("base"),
        publisher = optString("publisher"),
        category = optString("category"),
        searchText = optString("search1"),
        compactSearchText = optString("search2"),
    )

    companion object {
        private const val CATALOG_CACHE_FILE = "catalog_cache.json"
        // This is 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
        private const val CACHE_TTL_MILLIS = 24L * 60L * 60L * 1_000L
        const val SHARD_ENTRY_URL =
            "https://s-file-2.ykt.cbern.com.cn/zxx/ndrs/resources/tch_material/version/data_version.json"
        val SHARD_FALLBACK_URLS = listOf(
            "https://s-file-1.ykt.cbern.com.cn/zxx/ndrs/resources/tch_material/part_100.json",
            "https://s-file-1.ykt.cbern.com.cn/zxx/ndrs/resources/tch_material/part_101.json",
            "https://s-file-1.ykt.cbern.com.cn/zxx/ndrs/resources/tch_material/part_102.json",
            "https://s-file-1.ykt.cbern.com.cn/zxx/ndrs/resources/tch_material/part_103.json",
            "https://s-file-1.ykt.cbern.com.cn/zxx/ndrs/resources/tch_material/part_200.json",
            "https://s-file-1.ykt.cbern.com.cn/zxx/ndrs/resources/tch_material/part_300.json",
            "https://s-file-1.ykt.cbern.com.cn/zxx/ndrs/resources/tch_material/part_400.json",
        )
    }
}
