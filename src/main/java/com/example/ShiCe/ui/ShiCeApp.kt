/*
 * Hosts the app's whole Compose UI. It collects the view model's state flows and shows a loading
 * splash until a minimum delay has passed and the catalog has books. After that it lays out a
 * Scaffold whose bottom bar switches among four top-level routes and whose NavHost draws one
 * screen per route. Screens get plain state and callbacks bound to the view model, so user actions
 * go down to it and new state comes back through the collected flows. Picking a book stores it in
 * the view model before navigating to the detail route, which reads it back as selected; finished
 * PDFs open in an external viewer.
 */
package com.example.ShiCe.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.ShiCe.BuildConfig
import com.example.ShiCe.data.db.DownloadHistoryEntity
import com.example.ShiCe.data.model.Textbook
import com.example.ShiCe.ui.components.DownloadBanner
import com.example.ShiCe.ui.components.LoadingSplash
import com.example.ShiCe.ui.screens.BookshelfScreen
import com.example.ShiCe.ui.screens.DetailScreen
import com.example.ShiCe.ui.screens.DownloadsScreen
import com.example.ShiCe.ui.screens.SearchScreen
import com.example.ShiCe.ui.screens.SettingsScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

/**
 * These strings are the NavHost destination keys. The bottom bar compares currentRoute against
 * four of them, so the detail route, which is not in that set, has no bar.
 */
private const val ROUTE_SEARCH = "search"
private const val ROUTE_DETAIL = "detail"
private const val ROUTE_SHELF = "shelf"
private const val ROUTE_DOWNLOADS = "downloads"
private const val ROUTE_SETTINGS = "settings"

/**
 * The default viewModel() comes from the nearest ViewModelStoreOwner, so recompositions get the
 * same instance, and every screen below shares it.
 */
@Composable
fun ShiCeApp(viewModel: MainViewModel = viewModel()) {
    val context = LocalContext.current
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // This is null until the NavHost has a current entry; null matches no route, so the bottom bar
    // stays hidden then.
    val currentRoute = backStackEntry?.destination?.route
    // Each collected value stops updating while the lifecycle is below STARTED, and any change
    // recomposes this function.
    val response by viewModel.searchResponse.collectAsStateWithLifecycle()
    val selected by viewModel.selected.collectAsStateWithLifecycle()
    val catalog by viewModel.catalogState.collectAsStateWithLifecycle()
    val history by viewModel.history.collectAsStateWithLifecycle()
    val favoriteBooks by viewModel.favoriteBooks.collectAsStateWithLifecycle()
    val favoriteIds by viewModel.favoriteIds.collectAsStateWithLifecycle()
    val download by viewModel.download.collectAsStateWithLifecycle()
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val temporaryBytes by viewModel.temporaryBytes.collectAsStateWithLifecycle()
    val logs by viewModel.logs.collectAsStateWithLifecycle()
    val stageFilter by viewModel.stageFilter.collectAsStateWithLifecycle()
    val gradeFilter by viewModel.gradeFilter.collectAsStateWithLifecycle()
    val subjectFilter by viewModel.subjectFilter.collectAsStateWithLifecycle()
    val volumeFilter by viewModel.volumeFilter.collectAsStateWithLifecycle()
    val publisherFilter by viewModel.publisherFilter.collectAsStateWithLifecycle()
    val stageOptions by viewModel.stageOptions.collectAsStateWithLifecycle()
    val gradeOptions by viewModel.gradeOptions.collectAsStateWithLifecycle()
    val subjectOptions by viewModel.subjectOptions.collectAsStateWithLifecycle()
    val volumeOptions by viewModel.volumeOptions.collectAsStateWithLifecycle()
    val publisherOptions by viewModel.publisherOptions.collectAsStateWithLifecycle()
    // The splash stays visible for at least 1.2 s, and longer while the catalog is still empty.
    var minimumSplashElapsed by remember { mutableStateOf(false) }
    // Keyed on Unit, this runs once when ShiCeApp enters composition and is not restarted by
    // recomposition.
    LaunchedEffect(Unit) {
        delay(1_200L)
        minimumSplashElapsed = true
    }

    // && binds tighter than ||. At 0.5 s the splash shows whatever the catalog holds. At 2 s with
    // loading true and 0 books it still shows. At 2 s with 500 books, or with loading false and 0
    // books, the main UI shows.
    if (!minimumSplashElapsed || catalog.loading && catalog.snapshot.books.isEmpty()) {
        LoadingSplash(progress = catalog.progress, logs = logs, showTerminalLogs = BuildConfig.SHOW_SPLASH_LOGS)
        // Everything remembered below this return is dropped whenever the splash comes back. The
        // query text and pending download are then recreated empty when the main UI returns. The
        // navController, remembered above, is kept.
        return
    }
    val snackbarHost = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The text field reads this local value, so typing shows at once; each change is also passed
    // to setQuery.
    var query by remember { mutableStateOf("") }
    // Holds the book between requestDownload and the permission result. The MutableState itself is
    // passed on, so requestDownload can write it.
    val pendingDownload = remember { mutableStateOf<Textbook?>(null) }
    // The granted flag is ignored: the download starts whether permission was given or refused.
    // The slot is then cleared, so a later result cannot start the same book again.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        pendingDownload.value?.let(viewModel::startDownload)
        pendingDownload.value = null
    }

    // A stored URI is used as is, without a check that it still resolves. A raw path is used only
    // if the file exists. Returns false when neither applies; a missing viewer is reported here,
    // with the message openHistory gives.
    fun openUri(uriText: String, rawPath: String): Boolean {
        // A stored URI takes priority over the raw path, even when both are set.
        val uri = when {
            uriText.isNotBlank() -> Uri.parse(uriText)
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider", or no content URI can be built for the file.
            rawPath.isNotBlank() && File(rawPath).exists() -> FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", File(rawPath)
            )
            else -> return false
        }
        return try {
            // The read-grant flag lets the external viewer read a content URI that this app owns.
            context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            true
        } catch (e: ActivityNotFoundException) {
            // This still returns true, so onDone does not also show the missing-file message.
            scope.launch { snackbarHost.showSnackbar("没有可打开 PDF 的应用") }
            true
        }
    }

    Scaffold(
        bottomBar = {
            if (currentRoute in setOf(ROUTE_SEARCH, ROUTE_SHELF, ROUTE_DOWNLOADS, ROUTE_SETTINGS)) {
                NavigationBar {
                    NavigationBarItem(
                        selected = currentRoute == ROUTE_SEARCH,
                        onClick = { navController.navigate(ROUTE_SEARCH) { launchSingleTop = true } },
                        icon = { Icon(Icons.Default.Search, contentDescription = null) },
                        label = { Text("搜索") }
                    )
                    NavigationBarItem(
                        selected = currentRoute == ROUTE_SHELF,
                        onClick = { navController.navigate(ROUTE_SHELF) { launchSingleTop = true } },
                        icon = { Icon(Icons.Default.FavoriteBorder, contentDescription = null) },
                        label = { Text("书架") }
                    )
                    NavigationBarItem(
                        selected = currentRoute == ROUTE_DOWNLOADS,
                        onClick = { navController.navigate(ROUTE_DOWNLOADS) { launchSingleTop = true } },
                        icon = { Icon(Icons.Default.Download, contentDescription = null) },
                        label = { Text("下载") }
                    )
                    NavigationBarItem(
                        selected = currentRoute == ROUTE_SETTINGS,
                        onClick = { navController.navigate(ROUTE_SETTINGS) { launchSingleTop = true } },
                        icon = { Icon(Icons.Default.Settings, contentDescription = null) },
                        label = { Text("设置") }
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHost) }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // The NavHost starts on search, so that route is the bottom of the back stack.
            NavHost(
                navController = navController,
                startDestination = ROUTE_SEARCH
            ) {
                composable(ROUTE_SEARCH) {
                    // onBookClick calls selectBook before navigate, so the detail screen finds the
                    // new book in selected. loading and error come from the catalog state, not
                    // from the search response.
                    SearchScreen(
                        query = query,
                        onQueryChange = {
                            query = it
                            viewModel.setQuery(it)
                        },
                        books = response.books,
                        total = response.total,
                        relaxed = response.relaxed,
                        loading = catalog.loading,
                        loadedCount = catalog.snapshot.loadedCount,
                        availableShards = catalog.snapshot.availableShardCount,
                        lastLoad = catalog.snapshot.lastLoad,
                        error = catalog.error,
                        favoriteIds = favoriteIds,
                        stageFilter = stageFilter,
                        gradeFilter = gradeFilter,
                        subjectFilter = subjectFilter,
                        volumeFilter = volumeFilter,
                        publisherFilter = publisherFilter,
                        stageOptions = stageOptions,
                        gradeOptions = gradeOptions,
                        subjectOptions = subjectOptions,
                        volumeOptions = volumeOptions,
                        publisherOptions = publisherOptions,
                        loadCover = viewModel::loadCover,
                        onRefresh = viewModel::refreshCatalog,
                        onToggleFavorite = viewModel::toggleFavorite,
                        onStageFilterChange = viewModel::setStageFilter,
                        onGradeFilterChange = viewModel::setGradeFilter,
                        onSubjectFilterChange = viewModel::setSubjectFilter,
                        onVolumeFilterChange = viewModel::setVolumeFilter,
                        onPublisherFilterChange = viewModel::setPublisherFilter,
                        onBookClick = {
                            viewModel.selectBook(it)
                            navController.navigate(ROUTE_DETAIL)
                        }
                    )
                }
                composable(ROUTE_DETAIL) {
                    // isFavorite is false when nothing is selected, because null == true is false.
                    // onRetry calls startDownload directly and skips the permission check that
                    // onDownload goes through. onDone shows the missing-file message only when
                    // openUri finds neither a stored URI nor an existing file.
                    DetailScreen(
                        book = selected,
                        progress = download,
                        isFavorite = selected?.id?.let(favoriteIds::contains) == true,
                        onToggleFavorite = viewModel::toggleFavorite,
                        onBack = { navController.popBackStack() },
                        onRetry = viewModel::startDownload,
                        onDownload = { requestDownload(context, notificationPermission, viewModel, pendingDownload, it) },
                        onCancel = viewModel::cancelDownload,
                        onDone = { progress -> if (!openUri(progress.outputUri, progress.outputPath)) scope.launch { snackbarHost.showSnackbar("PDF 文件不存在") } }
                    )
                }
                composable(ROUTE_SHELF) {
                    // onToggleFavorite and onRemove both call toggleFavorite. Every book here
                    // comes from favoriteBooks, so removing it toggles it off.
                    BookshelfScreen(
                        books = favoriteBooks,
                        favoriteIds = favoriteIds,
                        onToggleFavorite = viewModel::toggleFavorite,
                        onOpenBook = {
                            viewModel.selectBook(it)
                            navController.navigate(ROUTE_DETAIL)
                        },
                        onRemove = viewModel::toggleFavorite
                    )
                }
                composable(ROUTE_DOWNLOADS) {
                    // openHistory reports both failures through this callback, which shows each
                    // message as a snackbar.
                    DownloadsScreen(
                        history = history,
                        progress = download,
                        onOpenBook = { item ->
                            openHistory(context, item) { message ->
                                scope.launch { snackbarHost.showSnackbar(message) }
                            }
                        },
                        onDelete = viewModel::deleteHistory,
                        onRedownload = viewModel::redownload,
                        onClear = viewModel::clearHistory
                    )
                }
                composable(ROUTE_SETTINGS) {
                    // active is true only while a download exists and reports isActive; a null
                    // download gives false.
                    SettingsScreen(
                        settings = settings,
                        temporaryBytes = temporaryBytes,
                        logs = logs,
                        active = download?.isActive == true,
                        onRetryCountChange = viewModel::updateRetryCount,
                        onDownloadConcurrencyChange = viewModel::updateDownloadConcurrency,
                        onNotificationsChange = viewModel::updateNotifications,
                        onKeepTemporaryFilesChange = viewModel::updateKeepTemporaryFiles,
                        onCleanupTemporaryFiles = viewModel::cleanupTemporaryFiles,
                        onClearLogs = viewModel::clearLogs
                    )
                }
            }
            // The banner sits over the NavHost at the bottom of the Box on every route, detail
            // included, whenever any download state exists. onDismiss hands clearing back to the
            // view model.
            download?.let { progress ->
                DownloadBanner(progress, onCancel = viewModel::cancelDownload, onDismiss = viewModel::clearFinishedDownload, modifier = Modifier.align(Alignment.BottomCenter))
            }
        }
    }
}

/**
 * Starts the book's download. POST_NOTIFICATIONS is a runtime permission only from API 33
 * (TIRAMISU); there, without it, the book waits in pendingBook while the permission is asked, and
 * the launcher's callback starts it. Below that, the check is skipped and downloads start at once.
 */
fun requestDownload(
    context: Context,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    viewModel: MainViewModel,
    pendingBook: MutableState<Textbook?>,
    book: Textbook,
) {
    // && short-circuits, so below API 33 checkSelfPermission is not asked about POST_NOTIFICATIONS
    // at all.
    val needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    if (needsPermission) {
        // The book is stored before launch, so the launcher's callback can find it when the result
        // arrives.
        pendingBook.value = book
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        viewModel.startDownload(book)
    }
}

/**
 * Works like openUri but for a saved history row. Instead of returning a result, it reports both
 * the missing-file and no-viewer cases through onError.
 */
private fun openHistory(context: Context, item: DownloadHistoryEntity, onError: (String) -> Unit) {
    val uri = when {
        // As in openUri, a stored URI is tried first; a raw path is used only if its file still
        // exists.
        item.outputUri.isNotBlank() -> Uri.parse(item.outputUri)
        item.outputPath.isNotBlank() && File(item.outputPath).exists() ->
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(item.outputPath))
        else -> {
            onError("PDF 文件不存在")
            return
        }
    }
    try {
        // The viewer gets the same PDF type and read grant as in openUri. If no app can handle it,
        // onError is called and nothing is thrown.
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (e: ActivityNotFoundException) {
        onError("没有可打开 PDF 的应用")
    }
}
