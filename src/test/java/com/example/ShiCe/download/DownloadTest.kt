/*
 * Runs whole downloads through DownloadService under Robolectric and checks what each one leaves
 * behind: the download controller's progress, the history row, the PDF saved through the content
 * resolver and the temporary page files. Before each test the catalog is loaded into the
 * application's repository. start lets a MainViewModel request the service, then feeds the
 * recorded intent to a ServiceController. download then runs the main looper until the progress
 * stops being active. The last two tests work on the history repository and on opening a version 1
 * database file directly.
 */
package com.example.ShiCe.download

import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import com.example.ShiCe.AppTest
import com.example.ShiCe.data.DownloadHistoryRepository
import com.example.ShiCe.data.FavoriteRepository
import com.example.ShiCe.data.db.AppDatabase
import com.example.ShiCe.data.db.DownloadHistoryEntity
import com.example.ShiCe.data.model.Textbook
import com.example.ShiCe.service.DownloadService
import com.example.ShiCe.ui.MainViewModel
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class DownloadTest : AppTest() {
    /**
     * Read afresh on every use; the !! holds once a download has been started.
     */
    private val progress get() = app.downloadController.current.value!!

    /**
     * Every book() lookup needs the catalog in app.catalogRepository, which this fills before each
     * test.
     */
    @Before
    fun loadCatalog() = runBlocking { app.catalogRepository.load() }

    private fun book(title: String) = app.catalogRepository.state.value.snapshot.books.first { it.title == title }

    /**
     * The !! fails the test when the task left no history row.
     */
    private fun history(taskId: String) = runBlocking { app.historyRepository.find(taskId) }!!

    /**
     * Starts [book] as the app does. Under Robolectric a started service is only recorded, so the
     * recorded intent is handed to the service here, as the host would.
     */
    private fun start(viewModel: MainViewModel, book: Textbook): ServiceController<DownloadService> {
        viewModel.startDownload(book)
        // nextStartedService takes the intent the view model just recorded; startCommand passes
        // flags 0 and start id 1.
        return Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun download(book: Textbook): DownloadProgress {
        // A new view model for each download; progress is read from the application's shared
        // controller instead.
        start(MainViewModel(app), book)
        waitFor { !progress.isActive }
        return progress
    }

    /**
     * Opens the saved content URI and reads the whole PDF into memory.
     */
    private fun savedPdf(uri: String) = app.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() }

    @Test
    fun aWholeBookIsSavedAsAPdfInDownloads() {
        val book = book("义务教育教科书·数学一年级下册")
        val done = download(book)
        assertEquals(DownloadStage.COMPLETED, done.stage)
        // All 5 probed pages arrived.
        assertEquals(5 to 5, done.totalPages to done.successfulPages)
        assertTrue(done.outputUri.isNotBlank())
        val row = history(done.taskId)
        assertEquals("success", row.status)
        assertEquals(done.outputUri, row.outputUri)
        val pdf = savedPdf(done.outputUri)
        // ISO_8859_1 maps each byte to one character, so the first four bytes read as the %PDF
        // header.
        assertEquals("%PDF", String(pdf, 0, 4, Charsets.ISO_8859_1))
        Loader.loadPDF(pdf).use { assertEquals(5, it.numberOfPages) }
        // The history size is the saved file's byte count.
        assertEquals(pdf.size.toLong(), row.sizeBytes)
        // single() also proves that exactly one MediaStore insert was made for the book.
        val saved = shadowOf(app.contentResolver).insertStatements.single().contentValues
        assertEquals("Download/拾册", saved.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        assertEquals("${book.title}.pdf", saved.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        // Pages come from the platform's image hosts; with keepTemporaryFiles on they stay.
        assertTrue(server.requests.any { it.startsWith("r1-ndr.ykt.cbern.com.cn/") && it.endsWith("/image/5.jpg") })
        // The temporary folder is named by the first 12 characters of the book id and holds one
        // .jpg per page.
        assertEquals(5, File(app.filesDir, "download_tmp/${book.id.take(12)}").list()!!.count { it.endsWith(".jpg") })
    }

    @Test
    fun aMissingPageGivesAPartialPdfThatNamesIt() {
        // Turning keepTemporaryFiles off lets the test check at the end that the temporary folder
        // was removed.
        app.settingsRepository.setKeepTemporaryFiles(false)
        val book = book("义务教育教科书·数学八年级下册")
        val done = download(book)
        assertEquals(DownloadStage.PARTIAL, done.stage)
        // Page 3 is the missing one; history stores it as the text 3, and the PDF still counts 5
        // pages.
        assertEquals(listOf(3), done.missingPages)
        val row = history(done.taskId)
        assertEquals("partial" to "3", row.status to row.missingPages)
        Loader.loadPDF(savedPdf(done.outputUri)).use { assertEquals(5, it.numberOfPages) }
        assertFalse(File(app.filesDir, "download_tmp/${book.id.take(12)}").exists())
    }

    @Test
    fun aBookWithoutPagesFailsWithTheProbeMessage() {
        val known = book("义务教育教科书·语文一年级上册")
        // Swapping the id inside base as well leaves the probe no page to find, so the task fails
        // while probing.
        val done = download(known.copy(id = "no-such-book", base = known.base.replace(known.id, "no-such-book")))
        assertEquals(DownloadStage.FAILED, done.stage)
        // failedStage records that the failure came during probing, while stage itself reads
        // FAILED.
        assertEquals(DownloadStage.PROBING, done.failedStage)
        assertEquals("无法探测到教材页数，请稍后重试", done.error)
        assertEquals("failed" to done.error, history(done.taskId).let { it.status to it.error })
    }

    @Test
    fun theNotificationCancelsTheTaskAndASecondStartIsRefused() {
        val viewModel = MainViewModel(app)
        val service = start(viewModel, book("义务教育教科书·数学一年级下册"))
        val taskId = progress.taskId
        // A second book asked for while the first runs reaches the service as start id 2. It is
        // refused, so the task id stays the same and the service keeps running.
        viewModel.startDownload(book("义务教育教科书·语文一年级上册"))
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertEquals(taskId, progress.taskId)
        assertFalse(shadowOf(service.get()).isStoppedBySelf)

        val notification = shadowOf(service.get()).lastForegroundNotification
        val cancel = notification.actions.single { it.title == "取消" }
        // The notification's cancel action carries a PendingIntent; its saved intent goes to the
        // service as start id 3.
        service.withIntent(shadowOf(cancel.actionIntent).savedIntent).startCommand(0, 3)
        // CANCELING is set as soon as the command is handled; CANCELED follows once the work
        // stops.
        assertEquals(DownloadStage.CANCELING, progress.stage)
        waitFor { !progress.isActive }
        assertEquals(DownloadStage.CANCELED, progress.stage)
        // The service stops with the cancel's start id, the newest one.
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        assertEquals(3, shadowOf(service.get()).stopSelfId)
        // A canceled task keeps a history row with no output URI, and nothing was inserted into
        // MediaStore.
        assertEquals("canceled" to "", history(taskId).let { it.status to it.outputUri })
        assertTrue(shadowOf(app.contentResolver).insertStatements.isEmpty())
    }

    @Test
    fun historyRowsAreReplacedByIdListedNewestFirstAndDeleted() = runBlocking {
        val repository = app.historyRepository
        fun row(id: String, status: String, createdAt: Long) =
            DownloadHistoryEntity(id, "书$id", "b$id", "1", "base", "", "", 0L, status, createdAt, 0L, "", "")
        // Inserting id a again replaces the first row, so two rows remain, ordered by createdAt
        // from 3 down to 2.
        repository.insert(row("a", "downloading", 1L))
        repository.insert(row("b", "success", 2L))
        repository.insert(row("a", "failed", 3L))
        assertEquals(listOf("a" to "failed", "b" to "success"), repository.history.first().map { it.id to it.status })
        // Delete matches on the id alone: this row's status and createdAt differ from the stored
        // b.
        repository.delete(row("b", "other", 0L))
        assertNull(repository.find("b"))
        repository.clear()
        assertTrue(repository.history.first().isEmpty())
    }

    @Test
    fun aVersion1DatabaseOpensAtVersion2WithItsRowsKept() = runBlocking {
        // Closes and drops the singleton so that AppDatabase.get opens the file written below.
        resetDatabase()
        // Any database file left by an earlier test is deleted first.
        val file = app.getDatabasePath("shice.db").apply { parentFile!!.mkdirs(); delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `download_history` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `bookId` TEXT NOT NULL, `timestamp` TEXT NOT NULL, `base` TEXT NOT NULL, `outputUri` TEXT NOT NULL, `outputPath` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `completedAt` INTEGER NOT NULL, `error` TEXT NOT NULL, `missingPages` TEXT NOT NULL, PRIMARY KEY(`id`))")
            db.execSQL("INSERT INTO download_history VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                arrayOf<Any>("t1", "旧记录", "b1", "1", "base", "content://old", "", 10L, "success", 5L, 6L, "", ""))
            // Sets SQLite's user_version, which Room reads as the schema version to migrate from.
            db.version = 1
        }
        // Opening moves the file from version 1 to 2; the old row must survive and the favourites
        // table must work.
        val database = AppDatabase.get(app)
        assertEquals("旧记录", DownloadHistoryRepository(database).find("t1")!!.title)
        val favorites = FavoriteRepository(database)
        val book = book("义务教育教科书·语文一年级上册")
        favorites.add(book)
        assertTrue(favorites.contains(book.id))
        assertEquals(2, database.openHelper.readableDatabase.version)
    }
}
