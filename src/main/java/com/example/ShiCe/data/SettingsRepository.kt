/*
 * Keeps four app settings in a private SharedPreferences file and mirrors them in a StateFlow that
 * callers observe. The flow starts from read() at construction. Each setter clamps numeric input,
 * writes its key with apply(), then replaces the flow value with a copy that changes only that
 * field. The flow therefore updates at once, while the disk write finishes in the background.
 */
package com.example.ShiCe.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SettingsRepository(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext
        .getSharedPreferences("shice_settings", Context.MODE_PRIVATE)

    /**
     * read() runs while the object is being built, so preferences must stay declared above this
     * line or it would still be null here.
     */
    private val _settings = MutableStateFlow(read())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    fun setRetryCount(value: Int) {
        // Out-of-range input is stored clamped, for example 9 becomes 5 and -1 becomes 0, so the
        // flow and the stored value always agree.
        val normalized = value.coerceIn(0, 5)
        preferences.edit().putInt(KEY_RETRY, normalized).apply()
        _settings.value = _settings.value.copy(retryCount = normalized)
    }

    fun setNotificationsEnabled(value: Boolean) {
        preferences.edit().putBoolean(KEY_NOTIFICATIONS, value).apply()
        _settings.value = _settings.value.copy(notificationsEnabled = value)
    }

    fun setDownloadConcurrency(value: Int) {
        val normalized = value.coerceIn(0, 16)
        preferences.edit().putInt(KEY_DOWNLOAD_CONCURRENCY, normalized).apply()
        _settings.value = _settings.value.copy(downloadConcurrency = normalized)
    }

    fun setKeepTemporaryFiles(value: Boolean) {
        preferences.edit().putBoolean(KEY_KEEP_TEMP, value).apply()
        _settings.value = _settings.value.copy(keepTemporaryFiles = value)
    }

    /**
     * Stored values are returned without clamping. A missing key falls back to 3 retries, 8
     * downloads, and notifications and temporary files both on.
     */
    private fun read(): AppSettings {
        return AppSettings(
            retryCount = preferences.getInt(KEY_RETRY, 3),
            downloadConcurrency = preferences.getInt(KEY_DOWNLOAD_CONCURRENCY, 8),
            notificationsEnabled = preferences.getBoolean(KEY_NOTIFICATIONS, true),
            keepTemporaryFiles = preferences.getBoolean(KEY_KEEP_TEMP, true),
        )
    }

    companion object {
        private const val KEY_RETRY = "retry_count"
        private const val KEY_DOWNLOAD_CONCURRENCY = "download_concurrency"
        private const val KEY_NOTIFICATIONS = "notifications_enabled"
        private const val KEY_KEEP_TEMP = "keep_temporary_files"
    }
}
