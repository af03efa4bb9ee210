/*
 * Drives the textbook library screen: it turns a search query and five toggleable filters into a
 * search result and per-filter option lists drawn from the loaded catalog. It also passes
 * downloads, favorites, history, settings and temporary-file cleanup on to the application's
 * repositories and services. The query and filter setters write private MutableStateFlows, and
 * combine blocks recompute results whenever the query, a filter or the catalog state changes. Most
 * derived flows use WhileSubscribed(5_000), so they compute only while collected and stop five
 * seconds after the last collector leaves. Construction starts a non-forced catalog load and a
 * first measurement of temporary files.
 */
package com.example.ShiCe.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ShiCe.ShiCeApplication
import com.example.ShiCe.data.TextbookParser
import com.example.ShiCe.data.db.DownloadHistoryEntity
import com.example.ShiCe.data.db.FavoriteEntity
import com.example.ShiCe.data.model.SearchResponse
import com.example.ShiCe.data.model.Textbook
import com.example.ShiCe.download.DownloadRequest
import com.example.ShiCe.service.DownloadService
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This cast requires the application to be a ShiCeApplication; any other Application type
     * throws ClassCastException when the view model is created.
     */
    private val app = application as ShiCeApplication
    private val query = MutableStateFlow("")
    private val selectedStage = MutableStateFlow<String?>(null)
    private val selectedGrade = MutableStateFlow<String?>(null)
    private val selectedSubject = MutableStateFlow<String?>(null)
    private val selectedVolume = MutableStateFlow<String?>(null)
    private val selectedPublisher = MutableStateFlow<String?>(null)
    private val selectedBook = MutableStateFlow<Textbook?>(null)
    /**
     * Byte total of the download_tmp folder and the pdf cache folder; it stays 0 until
     * refreshTemporarySize finishes.
     */
    private val temporarySize = MutableStateFlow(0L)
    /**
     * Counter appended to the millisecond timestamp in startDownload, so two tasks started in the
     * same millisecond from this instance get distinct ids.
     */
    private val taskSequence = AtomicInteger(0)

    val catalogState = app.catalogRepository.state
    /**
     * Until the five flows are first combined, this holds an all-null selection, which means no
     * filter is applied.
     */
    private val filters = combine(
        selectedStage,
        selectedGrade,
        selectedSubject,
        selectedVolume,
        selectedPublisher,
    ) { stage, grade, subject, volume, publisher ->
        LibraryFilterSelection(stage, grade, subject, volume, publisher)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), LibraryFilterSelection())

    /**
     * The query must stay unchanged for 250 ms before it is searched, while filter and catalog
     * changes apply at once. The catalog is narrowed by the filters first, and only that subset is
     * searched.
     */
    val searchResponse = combine(
        query.debounce(250),
        app.catalogRepository.state,
        filters,
    ) { value, state, selection ->
        val filtered = filterBy(state.snapshot.books, selection)
        TextbookParser.search(filtered, value).also { result ->
            if (value.isNotBlank() && !state.loading) {
                app.appLogger.info(
                    "搜索",
                    "“$value” -> ${result.total} 本${if (result.relaxed) "（宽松匹配）" else ""}",
                )
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SearchResponse(emptyList(), 0, false))
    val history = app.historyRepository.history.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val favorites = app.favoriteRepository.favorites.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val favoriteBooks = favorites.map { stored -> stored.map { it.toTextbook() } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Holds the set of favorite book ids, which toggleFavorite reads to choose between add and
     * remove.
     */
    val favoriteIds = favorites.map { stored -> stored.map { it.bookId }.toSet() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())
    val download = app.downloadController.current
    val selected: StateFlow<Textbook?> = selectedBook
    val settings = app.settingsRepository.settings
    val temporaryBytes: StateFlow<Long> = temporarySize
    val logs = app.appLogger.entries
    val stageFilter: StateFlow<String?> = selectedStage
    val gradeFilter: StateFlow<String?> = selectedGrade
    val subjectFilter: StateFlow<String?> = selectedSubject
    val volumeFilter: StateFlow<String?> = selectedVolume
    val publisherFilter: StateFlow<String?> = selectedPublisher
    /**
     * Each option list applies every other selection but clears its own, so the alternatives to
     * the current choice stay visible. For example, with grade 三年级 selected, stages come from
     * books whose grade base is 三年级, whatever stage is chosen.
     */
    val stageOptions = combine(catalogState, filters) { state, selection ->
        val available = filterBy(state.snapshot.books.asSequence(), selection.copy(stage = null))
            .map { it.stage }
            .filter { it.isNotBlank() }
            .toSet()
        // Only these three stages can appear, always in this order; a stage value outside the list
        // is never offered, even if books carry it.
        listOf("小学", "初中", "高中").filter { it in available }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val subjectOptions = combine(catalogState, filters) { state, selection ->
        val available = filterBy(state.snapshot.books.asSequence(), selection.copy(subject = null))
            .map { it.subject }
            .filter { it.isNotBlank() }
            .toSet()
        // Subjects are limited to this fixed list and order, so other subject values in the
        // catalog get no option.
        listOf("语文", "数学", "英语", "物理", "化学", "生物", "历史", "地理", "道德与法治", "科学")
            .filter { it in available }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Publishers are ordered by how many matching books they have, most first, with ties broken by
     * name. For example, counts A=5, C=5, B=2 give A, C, B.
     */
    val publisherOptions = combine(catalogState, filters) { state, selection ->
        filterBy(state.snapshot.books.asSequence(), selection.copy(publisher = null))
            .map { it.publisher }
            .filter { it.isNotBlank() }
            .groupingBy { it }
            .eachCount()
            .toList()
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
            .map { it.first }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Grades are reduced to their base, so 三年级上 and 三年级下 both yield 三年级. They are then ranked by
     * position in gradeOrder; unlisted values get Int.MAX_VALUE and go last, in the order they
     * were first met.
     */
    val gradeOptions = combine(catalogState, filters) { state, selection ->
        filterBy(state.snapshot.books.asSequence(), selection.copy(grade = null))
            .map { gradeBase(it) }
            .filter { it.isNotBlank() }
            .toSet()
            .sortedWith(compareBy<String> { value -> gradeOrder.indexOf(value).let { if (it < 0) Int.MAX_VALUE else it } })
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Books whose grade gives null from gradeVolume are dropped, and the remaining names are shown
     * in the fixed order 上册, 下册, 全一册.
     */
    val volumeOptions = combine(catalogState, filters) { state, selection ->
        val available = filterBy(state.snapshot.books.asSequence(), selection.copy(volume = null))
            .mapNotNull { gradeVolume(it) }
            .toSet()
        listOf("上册", "下册", "全一册").filter { it in available }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        // This is a non-forced load; refreshCatalog passes true instead.
        viewModelScope.launch { app.catalogRepository.load(false) }
        refreshTemporarySize()
    }

    fun setQuery(value: String) {
        query.value = value
        // Typing a non-blank query while the catalog is empty and no load is running starts a
        // forced reload.
        if (value.isNotBlank() && catalogState.value.snapshot.books.isEmpty() && !catalogState.value.loading) {
            refreshCatalog()
        }
    }
    /**
     * Each filter setter toggles: picking the current value again clears it to null, and passing
     * null always clears. For example, 初中 then 初中 gives null, while 初中 then 高中 gives 高中.
     */
    fun setStageFilter(value: String?) {
        selectedStage.value = if (selectedStage.value == value) null else value
    }

    fun setGradeFilter(value: String?) {
        selectedGrade.value = if (selectedGrade.value == value) null else value
    }

    fun setSubjectFilter(value: String?) {
        selectedSubject.value = if (selectedSubject.value == value) null else value
    }

    fun setVolumeFilter(value: String?) {
        selectedVolume.value = if (selectedVolume.value == value) null else value
    }

    fun setPublisherFilter(value: String?) {
        selectedPublisher.value = if (selectedPublisher.value == value) null else value
    }
    fun refreshCatalog() { viewModelScope.launch { app.catalogRepository.load(true) } }
    fun selectBook(book: Textbook) { selectedBook.value = book }
    /**
     * Looks only in the loaded catalog and returns null when the catalog is empty or lacks the id.
     */
    fun selectedBookById(id: String): Textbook? =
        catalogState.value.snapshot.books.firstOrNull { it.id == id }

    fun startDownload(book: Textbook) {
        // The id is the current milliseconds followed by the counter padded to two digits. At 1000
        // ms with counter 7 it is 100007; from 100 on, the counter adds three or more digits.
        val taskId = "${System.currentTimeMillis()}${taskSequence.incrementAndGet().toString().padStart(2, '0')}"
        DownloadService.start(getApplication(), DownloadRequest.from(book, taskId))
    }

    fun cancelDownload() = DownloadService.cancel(getApplication())
    fun clearFinishedDownload() = app.downloadController.clearFinished()
    suspend fun loadCover(url: String?) = app.remoteImageRepository.load(url)

    fun deleteHistory(item: DownloadHistoryEntity) {
        viewModelScope.launch {
            // The stored file is deleted on the IO dispatcher before the history row. If that call
            // throws, the coroutine ends and the row stays.
            withContext(Dispatchers.IO) { app.documentStore.delete(item.outputUri, item.outputPath) }
            app.historyRepository.delete(item)
        }
    }

    fun redownload(item: DownloadHistoryEntity) {
        // Prefers the catalog entry. Otherwise it builds a Textbook from the history row's id,
        // title, timestamp and base, leaving the other fields blank, zero or a dash.
        val book = catalogState.value.snapshot.books.firstOrNull { it.id == item.bookId }
            ?: Textbook(item.bookId, item.title, "", "", "", "", 0, "-", "", item.timestamp, item.base, "", "", "", "")
        selectedBook.value = book
        startDownload(book)
    }

    fun toggleFavorite(book: Textbook) {
        viewModelScope.launch {
            // Reads the favoriteIds value at the moment of the call to decide between removing and
            // adding.
            if (book.id in favoriteIds.value) {
                app.favoriteRepository.remove(book.id)
                app.appLogger.info("书架", "取消收藏：${book.title}")
            } else {
                app.favoriteRepository.add(book)
                app.appLogger.info("书架", "加入书架：${book.title}")
            }
        }
    }
    fun selectFavorite(item: FavoriteEntity) { selectedBook.value = item.toTextbook() }

    fun updateRetryCount(value: Int) = app.settingsRepository.setRetryCount(value)
    fun updateDownloadConcurrency(value: Int) = app.settingsRepository.setDownloadConcurrency(value)
    fun updateNotifications(value: Boolean) = app.settingsRepository.setNotificationsEnabled(value)
    fun updateKeepTemporaryFiles(value: Boolean) = app.settingsRepository.setKeepTemporaryFiles(value)

    fun cleanupTemporaryFiles() {
        viewModelScope.launch {
            // Returns without deleting anything while the current download reports isActive; a
            // null current download counts as inactive.
            if (app.downloadController.current.value?.isActive == true) return@launch
            withContext(Dispatchers.IO) {
                File(app.filesDir, "download_tmp").deleteRecursively()
                File(app.cacheDir, "pdf").deleteRecursively()
            }
            // Recomputed after deletion so that temporaryBytes shows what remains on disk.
            refreshTemporarySize()
        }
    }

    fun clearLogs() = app.appLogger.clear()
    fun clearHistory() { viewModelScope.launch { app.historyRepository.clear() } }

    private fun refreshTemporarySize() {
        viewModelScope.launch {
            // Both folders are walked on the IO dispatcher and their sum is published; a missing
            // folder counts as 0.
            temporarySize.value = withContext(Dispatchers.IO) {
                directorySize(File(app.filesDir, "download_tmp")) + directorySize(File(app.cacheDir, "pdf"))
            }
        }
    }

    /**
     * Sums the lengths of regular files at any depth; directories themselves add nothing, and a
     * missing directory gives 0.
     */
    private fun directorySize(directory: File): Long =
        if (directory.exists()) directory.walkTopDown().filter(File::isFile).sumOf(File::length) else 0L
}

/**
 * Sets the sort order for gradeOptions: a value's index is its rank, so 一年级 sorts before 七年级 and
 * 必修一册 before 选必一册.
 */
internal val gradeOrder = listOf(
    "一年级", "二年级", "三年级", "四年级", "五年级", "六年级",
    "七年级", "八年级", "九年级", "低年级", "中年级", "高年级",
    "水平一", "水平二", "水平三", "必修一册", "必修二册", "必修三册", "必修四册",
    "选必一册", "选必二册", "选必三册", "选必四册"
)

// --- 多条件筛选 ---

private fun filterBy(books: List<Textbook>, selection: LibraryFilterSelection): List<Textbook> =
    filterBy(books.asSequence(), selection).toList()

/**
 * Evaluation is lazy, so callers that need a list go through the List overload, which materializes
 * the result with toList.
 */
private fun filterBy(
    books: Sequence<Textbook>,
    selection: LibraryFilterSelection,
): Sequence<Textbook> {
    // A book passes only if every non-null criterion matches; grade and volume compare values
    // derived from book.grade.
    return books.filter { book ->
        (selection.stage == null || book.stage == selection.stage) &&
                (selection.grade == null || gradeBase(book) == selection.grade) &&
                (selection.subject == null || book.subject == selection.subject) &&
                (selection.volume == null || gradeVolume(book) == selection.volume) &&
                (selection.publisher == null || book.publisher == selection.publisher)
    }
}

// Strips the volume suffix (上/下/全) from grades like "三年级上"
internal fun gradeBase(textbook: Textbook): String {
    // A blank grade gives an empty base, which gradeOptions then drops through isNotBlank.
    if (textbook.grade.isBlank()) return ""
    // "三年级上" gives "三年级"; grades outside this pattern, such as "必修一册", come back unchanged.
    return Regex("^([一二三四五六七八九])年级[上下全]?$").find(textbook.grade)
        ?.groupValues?.get(1)?.plus("年级")
        ?: textbook.grade
}

// Maps the volume suffix of grades like "三年级上" to its volume name
internal fun gradeVolume(textbook: Textbook): String? {
    // matches needs the whole grade to fit: one digit character, then 年级, then exactly one of
    // 上/下/全. So 三年级 without a suffix and 必修一册 both return null, and such books fail any volume
    // filter.
    if (!textbook.grade.matches(Regex("^[一二三四五六七八九]年级[上下全]"))) {
        return null
    }

    // The last character picks the name: 三年级上 gives 上册 and 三年级全 gives 全一册.
    return when {
        textbook.grade.endsWith("上") -> "上册"
        textbook.grade.endsWith("下") -> "下册"
        textbook.grade.endsWith("全") -> "全一册"
        else -> null
    }
}
