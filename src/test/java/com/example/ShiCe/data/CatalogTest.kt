/*
 * Checks the catalog repository, the main view model's filter options and the remote image
 * repository against the server the base class starts before each test. The app's own repositories
 * keep their state across the steps of one test. newRepository builds a second repository over the
 * same files directory, so a load there has only the cache file or the network to draw on. Cache
 * age is tested by rewriting saved_at in that file. The filter test keeps the view model's flows
 * collected on the main dispatcher while waitFor runs the main looper.
 */
package com.example.ShiCe.data

import com.example.ShiCe.AppTest
import com.example.ShiCe.data.network.PlatformHttpClient
import com.example.ShiCe.data.network.RequestRateLimiter
import com.example.ShiCe.ui.MainViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest : AppTest() {
    /**
     * The cache file the repository writes; the first test reads it and moves its saved_at back.
     */
    private val cacheFile get() = File(app.filesDir, "catalog_cache.json")

    /**
     * A new rate limiter and HTTP client with the app's logger, so this repository shares nothing
     * with app.catalogRepository except the files and the logger.
     */
    private fun newRepository() = CatalogRepository(app, PlatformHttpClient(RequestRateLimiter(), app.appLogger), app.appLogger)

    @Test
    fun catalogLoadsFromTheShardsAndIsCachedFor24Hours() = runBlocking {
        app.catalogRepository.load()
        val state = app.catalogRepository.state.value
        assertFalse(state.loading)
        assertNull(state.error)
        assertEquals(13, state.snapshot.books.size)
        // The 13 books come from three shards: 5 + 4 + 4.
        assertEquals(listOf("part_100" to 5, "part_101" to 4, "part_102" to 4), state.snapshot.shards.map { it.name to it.count })
        assertEquals(13, state.snapshot.loadedCount)
        assertTrue(state.snapshot.lastLoad.isNotBlank())
        assertTrue(cacheFile.isFile)

        // A new start within 24 hours reads the cache and asks the network nothing.
        val requests = server.requests.size
        val cached = newRepository().apply { load() }.state.value
        assertEquals(state.snapshot.books, cached.snapshot.books)
        assertEquals(state.snapshot.lastLoad, cached.snapshot.lastLoad)
        // An unchanged request count shows the second repository answered from the cache file
        // alone.
        assertEquals(requests, server.requests.size)

        // An older cache is fetched again.
        val root = JSONObject(cacheFile.readText())
        // 25 hours is 90,000,000 ms; moving saved_at back by that puts the cache past the 24-hour
        // limit, so the next load goes to the network.
        cacheFile.writeText(root.put("saved_at", root.getLong("saved_at") - 25 * 3_600_000L).toString())
        assertEquals(13, newRepository().apply { load() }.state.value.snapshot.books.size)
        assertTrue(server.requests.size > requests)
    }

    @Test
    fun aFailedForcedReloadKeepsTheOldCatalogAndReportsTheError() = runBlocking {
        app.catalogRepository.load()
        // With the server closed the forced load cannot reach the network; force makes it try even
        // though the cache is still fresh.
        server.close()
        app.catalogRepository.load(force = true)
        val state = app.catalogRepository.state.value
        assertEquals(13, state.snapshot.books.size)
        assertEquals("教材库暂时不可用，请稍后重试", state.error)
        assertFalse(state.loading)
    }

    @Test
    fun filterOptionsComeFromTheBooksTheOtherFiltersLeave() {
        val viewModel = MainViewModel(app)
        // Each flow gets a collector on the main dispatcher so it has a subscriber while its value
        // is read; waitFor runs the main looper these collectors need.
        val scope = CoroutineScope(Dispatchers.Main)
        with(viewModel) {
            listOf(searchResponse, stageOptions, gradeOptions, volumeOptions, subjectOptions, publisherOptions)
                .forEach { flow -> scope.launch { flow.collect {} } }
            waitFor { stageOptions.value.size == 3 }
            setStageFilter("初中")
            waitFor { searchResponse.value.total == 4 }
            // A dimension's own choice leaves its options as they were.
            assertEquals(listOf("小学", "初中", "高中"), stageOptions.value)
            assertEquals(listOf("七年级", "八年级", "九年级"), gradeOptions.value)
            assertEquals(listOf("上册", "下册", "全一册"), volumeOptions.value)
            setGradeFilter("八年级")
            waitFor { searchResponse.value.total == 2 }
            // With grade 八年级 chosen, the stage options come only from eighth-grade books, so just
            // 初中 is left and 2 books remain.
            assertEquals(listOf("初中"), stageOptions.value)
            assertEquals(listOf("数学", "物理"), subjectOptions.value)
            assertEquals(listOf("上海科学技术出版社", "华东师范大学出版社"), publisherOptions.value)
            // Choosing the chosen grade again clears it.
            setGradeFilter("八年级")
            // Back to the 4 books that the stage filter alone leaves.
            waitFor { searchResponse.value.total == 4 }
        }
        // Stops the collectors so none outlive the test.
        scope.cancel()
    }

    @Test
    fun coversComeThroughTheAssetClientAndStayInMemory() = runBlocking {
        app.catalogRepository.load()
        val book = app.catalogRepository.state.value.snapshot.books.first()
        val cover = app.remoteImageRepository.load(book.coverUrl)!!
        // The cover served for this book decodes to 300 × 400.
        assertEquals(300 to 400, cover.width to cover.height)
        val requests = server.requests.size
        // The second load returns the same bitmap object and makes no request, so covers are held
        // in memory.
        assertSame(cover, app.remoteImageRepository.load(book.coverUrl))
        assertEquals(requests, server.requests.size)
        // A blank or null address, and a page the server lacks, each give null instead of
        // throwing.
        assertNull(app.remoteImageRepository.load(" "))
        assertNull(app.remoteImageRepository.load(null))
        assertNull(app.remoteImageRepository.load("${book.base}/99.jpg"))
    }
}
