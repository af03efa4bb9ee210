/*
 * Builds the app-wide object graph once in onCreate and exposes each piece as a read-only property
 * that screens and workers reach through the Application. One AppLogger is created first and
 * handed to both HTTP clients and the download engine, so every layer writes to the same log.
 * Catalog requests and asset downloads go through separate clients that differ only in rate
 * limiting. The download engine is wired last because it depends on the controller, history,
 * settings and document store built just before it.
 */
package com.example.ShiCe

import android.app.Application
import com.example.ShiCe.data.AppLogger
import com.example.ShiCe.data.CatalogRepository
import com.example.ShiCe.data.DownloadHistoryRepository
import com.example.ShiCe.data.FavoriteRepository
import com.example.ShiCe.data.RemoteImageRepository
import com.example.ShiCe.data.SettingsRepository
import com.example.ShiCe.data.db.AppDatabase
import com.example.ShiCe.data.network.PlatformHttpClient
import com.example.ShiCe.data.network.RequestRateLimiter
import com.example.ShiCe.download.DocumentStore
import com.example.ShiCe.download.DownloadController
import com.example.ShiCe.download.DownloadEngine

class ShiCeApplication : Application() {
    /**
     * These are set only in onCreate, and reading any of them before it runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appLogger: AppLogger
        private set
    lateinit var catalogRepository: CatalogRepository
        private set
    lateinit var historyRepository: DownloadHistoryRepository
        private set
    lateinit var favoriteRepository: FavoriteRepository
        private set
    lateinit var remoteImageRepository: RemoteImageRepository
        private set
    lateinit var settingsRepository: SettingsRepository
        private set
    lateinit var downloadController: DownloadController
        private set
    lateinit var documentStore: DocumentStore
        private set
    lateinit var downloadEngine: DownloadEngine
        private set

    override fun onCreate() {
        super.onCreate()
        appLogger = AppLogger(this)
        appLogger.info("应用", "拾册启动")
        val catalogHttpClient = PlatformHttpClient(
            limiter = RequestRateLimiter(),
            logger = appLogger,
        )
        // Unlike the default limiter on the catalog client, a zero minimum interval lets image and
        // file fetches run back to back. The download engine shares this client.
        val assetHttpClient = PlatformHttpClient(
            limiter = RequestRateLimiter(minimumIntervalMs = 0L),
            logger = appLogger,
        )
        val database = AppDatabase.get(this)

        catalogRepository = CatalogRepository(this, catalogHttpClient, appLogger)
        historyRepository = DownloadHistoryRepository(database)
        favoriteRepository = FavoriteRepository(database)
        remoteImageRepository = RemoteImageRepository(this, assetHttpClient)
        settingsRepository = SettingsRepository(this)
        downloadController = DownloadController()
        documentStore = DocumentStore(this)
        downloadEngine = DownloadEngine(
            context = this,
            httpClient = assetHttpClient,
            controller = downloadController,
            historyRepository = historyRepository,
            settingsRepository = settingsRepository,
            documentStore = documentStore,
            logger = appLogger,
        )
    }
}
