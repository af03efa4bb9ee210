/*
 * Reports expiry by comparing a fixed time against the later of the current clock and the latest
 * time already stored in private preferences.
 */
package com.example.ShiCe.license

import android.content.Context

/**
 * 本地轻量校验：到达到期时间后拒绝使用。
 * 通过 SharedPreferences 记录观测到的最大时间戳，防止用户把系统时间往回拨动以延长使用期限。
 */
object LicenseGuard {
    private const val PREFERENCES = "license_state"
    private const val KEY_LAST_SEEN_TIME = "last_seen_time"

    fun isExpired(context: Context): Boolean {
        // 2026-09-13 00:00:00 UTC
        val expiryTime = 1_789_257_600_000L
        if (expiryTime <= 0L) return false
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastSeen = preferences.getLong(KEY_LAST_SEEN_TIME, 0L)
        // Because the stored maximum is used, setting the system clock back cannot move the
        // effective time earlier than a time already seen.
        val effectiveNow = maxOf(now, lastSeen)
        if (now > lastSeen) {
            // The stored value only moves forward, and apply writes it asynchronously.
            preferences.edit().putLong(KEY_LAST_SEEN_TIME, now).apply()
        }
        return effectiveNow >= expiryTime
    }
}
