package com.example.ShiCe.data

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.example.ShiCe.data.network.PlatformHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads cover images through the asset client. Decoded covers stay in memory, so a list that
 * scrolls back shows them without fetching again.
 */
class RemoteImageRepository(context: Context, private val httpClient: PlatformHttpClient) {
    // An eighth of the app's memory class, the usual share for an image cache.
    private val memoryCache = object : LruCache<String, Bitmap>(
        context.getSystemService(ActivityManager::class.java).memoryClass / 8 * 1024 * 1024
    ) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /**
     * Null for a null or blank URL, a failed or non-2xx fetch, and bytes that don't decode.
     */
    suspend fun load(url: String?): Bitmap? {
        if (url.isNullOrBlank()) return null
        memoryCache.get(url)?.let { return it }
        val bytes = httpClient.get(url, PlatformHttpClient.DEFAULT_HEADERS)
            ?.takeIf { it.isSuccessful }?.body ?: return null
        val bitmap = withContext(Dispatchers.Default) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } ?: return null
        memoryCache.put(url, bitmap)
        return bitmap
    }
}
