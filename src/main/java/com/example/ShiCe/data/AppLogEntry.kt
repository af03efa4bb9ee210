/*
 * One log record, where displayTime renders the epoch-millis timestamp as month-day and time in
 * the device's default time zone.
 */
package com.example.ShiCe.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class AppLogEntry(
    val timestamp: Long,
    val level: AppLogLevel,
    val tag: String,
    val message: String,
) {
    fun displayTime(): String = SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA)
        .format(Date(timestamp))
}
