/*
 * Log severities, which the logger persists by constant name.
 */
package com.example.ShiCe.data

enum class AppLogLevel(val tag: String) {
    INFO("info"),
    WARN("warn"),
    ERROR("error"),
}
