/*
 * Download and notification preferences, with defaults of three retries and eight concurrent
 * downloads.
 */
package com.example.ShiCe.data

data class AppSettings(
    val retryCount: Int = 3,
    val downloadConcurrency: Int = 8,
    val notificationsEnabled: Boolean = true,
    val keepTemporaryFiles: Boolean = true,
)
