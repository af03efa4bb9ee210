/*
 * Drives the whole Compose app in a ComponentActivity sized by the qualifiers in @Config. Each
 * test checks both the screen and the effects left on the application: its repositories, the
 * download controller, services and activities recorded by the shadow application, and the content
 * resolver. Each test builds its own activity controller. compose sets the content after setup,
 * and launch waits until the 教材库 tab shows, which happens once the splash is gone. The empty
 * compose rule finds that composition itself, and rule.waitFor idles the main looper between
 * checks so work on the main dispatcher can progress.
 */
package com.example.ShiCe.ui

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.ShiCe.AppTest
import com.example.ShiCe.ShiCeTheme
import com.example.ShiCe.data.AppLogger
import com.example.ShiCe.data.AppSettings
import com.example.ShiCe.data.SettingsRepository
import com.example.ShiCe.data.db.DownloadHistoryEntity
import com.example.ShiCe.download.DownloadRequest
import com.example.ShiCe.download.DownloadStage
import com.example.ShiCe.service.DownloadService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * ShiCeApp inside ShiCeTheme in a plain ComponentActivity, behind the licence check that
 * MainActivity keeps, with the platform stand-in serving the catalog.
 */
@RunWith(RobolectricTestRunner::class)

@Config(qualifiers = "w400dp-h1400dp")
class ShiCeAppTest : AppTest() {
    /**
     * An empty rule sets no content itself; it attaches to the composition the activity gets in
     * compose.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * JUnit makes a new instance for each test, so each test has its own controller; it is only
     * set up when compose runs.
     */
    private val screen = Robolectric.buildActivity(ComponentActivity::class.java)
    private val activity get() = screen.get()

    private fun compose() {
        // setup takes the activity to resumed before the content is set.
        screen.setup().get().setContent { ShiCeTheme { ShiCeApp() } }
    }

    /** The next test's compose rule waits for every live composition, this one's too. */
    @After
    fun closeScreen() {
        screen.pause().stop().destroy()
    }

    private fun launch() {
        compose()
        rule.waitFor { shows("教材库") }
    }

    /**
     * Counts the matches, so it gives false when there are none, where onNodeWithText would fail.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun search(query: String) {
        // The search field is the only node with a set-text action; replacing the text drops the
        // previous query.
        rule.onNode(hasSetTextAction()).performTextReplacement(query)
    }

    private fun openBook(query: String, title: String) {
        launch()
        search(query)
        rule.waitFor { shows(title) }
        rule.onNodeWithText(title).performClick()
    }

    @Test
    fun theSplashShowsTheLiveLogWhileTheEmptyCatalogLoads() {
        // With autoAdvance off, the compose clock moves only when advanced, so the splash can be
        // checked at set times.
        rule.mainClock.autoAdvance = false
        compose()
        rule.mainClock.advanceTimeBy(2_000)
        // Two seconds in, with the clock held, the splash and the live log with its start entry
        // still show.
        rule.onNodeWithText("稍等一下，我们需要准备数据").assertExists()
        rule.onNodeWithText("LIVE LOG / PREVIEW").assertExists()
        rule.onNodeWithText("[info] 拾册启动").assertExists()
        // Letting the clock run lets the catalog load finish and the splash leave.
        rule.mainClock.autoAdvance = true
        rule.waitFor { shows("教材库") }
        assertFalse(shows("稍等一下，我们需要准备数据"))
    }

    @Test
    fun theSplashStaysAtLeast1point2SecondsEvenWithACatalog() {
        // The catalog is in memory before composing, so only the minimum splash time holds the
        // screen. It is still there at 1,000 ms and gone by 1,400 ms, past 1.2 s.
        runBlocking { app.catalogRepository.load() }
        rule.mainClock.autoAdvance = false
        compose()
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("稍等一下，我们需要准备数据").assertExists()
        rule.mainClock.advanceTimeBy(400)
        rule.onNodeWithText("教材库").assertExists()
    }

    @Test
    fun searchNeedsEveryWordElseRelaxesAndShowsCovers() {
        launch()
        // Both words must match, and only the eighth-grade maths book has both.
        search("数学 八年级")
        rule.waitFor { shows("找到 1 本") }
        rule.onNodeWithText("义务教育教科书·数学八年级下册").assertExists()
        // One result, so one cover node once its image has loaded.
        rule.waitFor { rule.onAllNodesWithContentDescription("封面").fetchSemanticsNodes().size == 1 }
        // No book holds both words, so the search relaxes to the 5 books that match part of the
        // query. It also logs the query with the relaxed count.
        search("数学 化学")
        rule.waitFor { shows("找到 5 本") }
        rule.onNodeWithText("已放宽匹配").assertExists()
        assertTrue(app.appLogger.entries.value.any { it.tag == "搜索" && it.message == "“数学 化学” -> 5 本（宽松匹配）" })
    }

    @Test
    fun aBookOpensInDetailDownloadsAfterAskingForNotificationsAndOpensItsPdf() {
        openBook("数学 一年级", "义务教育教科书·数学一年级下册")
        // The detail line joins stage, grade, subject and version.
        rule.onNodeWithText("小学 · 一年级下 · 数学 · 人教版").assertExists()
        rule.onNodeWithText("出版社：人民教育出版社").assertExists()
        rule.onNodeWithText("下载").performClick()
        rule.waitForIdle()

        // API 33+: the notification permission is asked first, and the answer starts the book.
        val asked = shadowOf(activity).lastRequestedPermission
        // The first tap only asks for POST_NOTIFICATIONS; no service starts before the answer.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        assertNull(shadowOf(app).peekNextStartedService())
        // The grant goes straight to the activity's permission callback, which starts the
        // download.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The recorded start is handed to a service controller as start id 1.
        val service = Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        rule.waitFor { shows("打开 PDF") }
        assertTrue(shows("PDF 已生成并保存"))
        rule.onNodeWithText("打开 PDF").performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/pdf", view.action to view.type)
        // The viewer intent opens the same URI the download saved.
        assertEquals(app.downloadController.current.value!!.outputUri, view.dataString)
        service.destroy()
    }

    @Test
    fun theFavouriteToggleAddsToTheShelfAndTakesOff() {
        openBook("物理", "义务教育教科书·物理八年级上册")
        // The button's content description changes to 移出书架 once the book is on the shelf.
        rule.onNodeWithContentDescription("加入书架").performClick()
        rule.waitFor { rule.onAllNodesWithContentDescription("移出书架").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("书架").performClick()
        rule.waitFor { shows("义务教育教科书·物理八年级上册") }
        // Removing the only book from the shelf page shows the empty message.
        rule.onNodeWithContentDescription("移出书架").performClick()
        rule.waitFor { shows("书架还是空的，在教材上点爱心即可加入") }
    }

    @Test
    fun historyRowsOpenDeleteDownloadAgainAndClear() {
        // A real 2048-byte file saved through the document store gives t1 a URI that opens.
        val pdf = File(app.cacheDir, "old.pdf").apply { writeBytes(ByteArray(2048)) }
        val uri = app.documentStore.save(pdf, "旧的一本.pdf").uri
        runBlocking {
            // t1 has createdAt 1 and a working URI. t2 has createdAt 2, no URI and a path that
            // does not exist, and it is partial with page 3 missing.
            app.historyRepository.insert(DownloadHistoryEntity("t1", "旧的一本", "b1", "1", "https://r1-ndr.ykt.cbern.com.cn/x", uri, "", 2048L, "success", 1L, 1L, "", ""))
            app.historyRepository.insert(DownloadHistoryEntity("t2", "缺页的一本", "b2", "1", "https://r1-ndr.ykt.cbern.com.cn/y", "", "/no/such.pdf", 0L, "partial", 2L, 2L, "", "3"))
        }
        launch()
        rule.onNodeWithText("下载").performClick()
        rule.waitFor { shows("缺页的一本") }
        rule.onNodeWithText("缺失页：3").assertExists()
        // Newest first.
        val top = { title: String -> rule.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("缺页的一本") < top("旧的一本"))
        // Rows are newest first, so index 0 is t2, whose missing file gives the not-found message;
        // index 1 opens t1's URI.
        rule.onAllNodesWithText("打开")[0].performClick()
        rule.waitFor { shows("PDF 文件不存在") }
        rule.onAllNodesWithText("打开")[1].performClick()
        assertEquals(uri, shadowOf(app).nextStartedActivity.dataString)

        // Re-downloading t2 starts the service with its book id.
        rule.onAllNodesWithText("重新下载")[0].performClick()
        assertEquals("b2", shadowOf(app).nextStartedService.getStringExtra("book_id"))
        // Deleting t1 removes its row and also deletes its saved document through the content
        // resolver.
        rule.onAllNodesWithText("删除")[1].performClick()
        rule.waitFor { !shows("旧的一本") }
        assertTrue(shadowOf(app.contentResolver).deletedUris.any { it.toString() == uri })
        rule.onNodeWithText("清空").performClick()
        rule.waitFor { shows("暂无下载记录") }
    }

    @Test
    fun settingsAreKeptAndTemporaryFilesCleanedWhenNoDownloadRuns() {
        // A 2048-byte page in the temporary folder shows as 2.0 KB below.
        File(app.filesDir, "download_tmp/book/0001.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }
        launch()
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithContentDescription("增加失败重试次数").performClick()
        rule.onNodeWithContentDescription("增加失败重试次数").performClick()
        // Two increases reach the top of the retry range, so the button turns disabled.
        rule.onNodeWithContentDescription("增加失败重试次数").assertIsNotEnabled()
        rule.onNodeWithContentDescription("减少并行下载数").performClick()
        // The first two switches turn off notifications and the keeping of temporary files.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.waitForIdle()
        // A new SettingsRepository reads the stored values, so the changes were persisted.
        assertEquals(AppSettings(5, 7, notificationsEnabled = false, keepTemporaryFiles = false), SettingsRepository(app).settings.value)

        rule.onNodeWithText("2.0 KB").assertExists()
        // Starting only the controller, with no service, makes a download active, and that blocks
        // cleaning.
        app.downloadController.start(DownloadRequest("t1", "b1", "进行中的一本", "1", "base"))
        rule.waitFor { shows("下载进行中，暂不能清理") }
        rule.onNodeWithText("清理").assertIsNotEnabled()
        // A FAILED stage ends the task, so the size comes back and cleaning is allowed again.
        app.downloadController.update { it.copy(stage = DownloadStage.FAILED) }
        rule.waitFor { shows("2.0 KB") }
        rule.onNodeWithText("清理").performClick()
        // After cleaning, the size shows as - and the temporary folder is gone.
        rule.waitFor { shows("-") }
        assertFalse(File(app.filesDir, "download_tmp").exists())
    }

    @Test
    fun theRunLogOpensFromSettingsNewestFirstCopiesAndClears() {
        launch()
        // Logged after launch, so it is the newest entry.
        app.appLogger.warn("测试", "较新的一条")
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("运行日志").performClick()
        val top = { text: String -> rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        // Newest first: the new warning sits above the catalog cache entry from launch.
        assertTrue(top("测试: 较新的一条") < top("教材库: 缓存已更新：13 本"))
        rule.onNodeWithText("复制全部").performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // Copying puts every entry on the clipboard, from the start entry to the newest.
        assertTrue(clip.contains("较新的一条") && clip.contains("拾册启动"))
        // Kept in shice.log across starts.
        assertTrue(AppLogger(app).entries.value.any { it.message == "较新的一条" })
        // Clearing empties both the list and the stored log, so a new AppLogger reads nothing.
        rule.onNodeWithText("清空").performClick()
        rule.waitFor { shows("暂无日志") }
        assertTrue(AppLogger(app).entries.value.isEmpty())
    }

    @Test
    fun theBannerFollowsTheTaskCollapsesAndClosesWhenFinished() {
        launch()
        val controller = app.downloadController
        // The controller alone drives the banner; no service runs in this test.
        controller.start(DownloadRequest("t1", "b1", "横幅里的一本", "1", "base"))
        rule.waitFor { shows("正在探测页数") }
        // Two of four pages done shows as 2/4 in the expanded text.
        controller.update { it.copy(stage = DownloadStage.DOWNLOADING, totalPages = 4, completedPages = 2) }
        rule.waitFor { shows("2/4 页 · --") }
        rule.onNodeWithContentDescription("折叠下载进度").performClick()
        // Collapsed, the banner keeps only the page count.
        rule.onNodeWithText("2/4").assertExists()
        rule.onNodeWithContentDescription("展开下载进度").performClick()
        rule.onNodeWithText("取消").performClick()
        // Cancel sends the cancel action to the service and leaves the progress as it was; the
        // test sets the next stage itself.
        assertEquals("com.example.ShiCe.action.CANCEL_DOWNLOAD", shadowOf(app).nextStartedService.action)
        controller.update { it.copy(stage = DownloadStage.COMPLETED, completedPages = 4) }
        rule.waitFor { shows("已保存到 Downloads/拾册") }
        // Closing a finished task clears the controller's current task, which removes the banner.
        rule.onNodeWithContentDescription("关闭").performClick()
        rule.waitFor { !shows("横幅里的一本") }
        assertNull(controller.current.value)
    }
}
