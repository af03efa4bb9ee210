/*
 * Keeps a capped in-memory list of recent log entries, published as a StateFlow, and mirrors each
 * entry as a pipe-separated line appended to a private file. On construction the last lines of
 * that file are parsed back, so the list survives restarts. Every write and clear runs under one
 * lock, so the list and the file change together.
 */
package com.example.ShiCe.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 本地运行日志器：把经过净化的消息持久化到私有目录。
 */
class AppLogger(context: Context) {
    private val file = File(context.applicationContext.filesDir, LOG_FILE_NAME)
    private val lock = Any()
    /**
     * This is declared after file because loadEntries reads file during construction, and swapping
     * the order would read file before it is set.
     */
    private val _entries = MutableStateFlow(loadEntries())

    val entries: StateFlow<List<AppLogEntry>> = _entries.asStateFlow()

    fun info(tag: String, message: String) = write(AppLogLevel.INFO, tag, message, null)

    fun warn(tag: String, message: String) = write(AppLogLevel.WARN, tag, message, null)

    fun error(tag: String, message: String, throwable: Throwable? = null) =
        write(AppLogLevel.ERROR, tag, message, throwable)

    fun clear() {
        synchronized(lock) {
            runCatching { file.writeText("") }
            _entries.value = emptyList()
        }
    }

    private fun write(
        level: AppLogLevel,
        tag: String,
        message: String,
        throwable: Throwable?,
    ) {
        // Newlines are flattened to spaces because each entry must take exactly one file line for
        // loadEntries to split entries apart again.
        val detail = buildString {
            append(message.replace('\n', ' ').trim())
            if (throwable != null) {
                append(" · ")
                append(throwable::class.java.simpleName)
                throwable.message?.takeIf { it.isNotBlank() }?.let {
                    append(": ")
                    append(it.replace('\n', ' '))
                }
            }
        }.take(MAX_MESSAGE_LENGTH)

        val entry = AppLogEntry(
            timestamp = System.currentTimeMillis(),
            level = level,
            tag = tag,
            message = detail,
        )
        synchronized(lock) {
            // The list holds at most 600 entries. At 600, appending one drops the oldest and
            // leaves 600.
            val nextEntries = (_entries.value + entry).takeLast(MAX_ENTRIES)
            _entries.value = nextEntries
            // File errors are swallowed so that logging does not throw to the caller, and the
            // in-memory list is already updated by this point.
            runCatching {
                file.appendText(serialize(entry) + "\n")
                // 文件过大时按内存中保留的最近条目重写
                if (nextEntries.size == MAX_ENTRIES && file.length() > MAX_FILE_BYTES) {
                    file.writeText(nextEntries.joinToString("\n") { serialize(it) } + "\n")
                }
            }
        }
    }

    private fun loadEntries(): List<AppLogEntry> {
        if (!file.exists()) return emptyList()
        return runCatching {
            file.readLines().takeLast(MAX_ENTRIES).mapNotNull(::deserialize)
        }.getOrDefault(emptyList())
    }

    /**
     * Pipes in the tag and message become slashes so that the four fields split cleanly. The
     * timestamp and level name contain no pipes.
     */
    private fun serialize(entry: AppLogEntry): String = listOf(
        entry.timestamp.toString(),
        entry.level.name,
        entry.tag.replace('|', '/'),
        entry.message.replace('|', '/'),
    ).joinToString("|")

    private fun deserialize(line: String): AppLogEntry? {
        // With limit = 4, extra text stays in the message field. Lines with too few fields, a bad
        // timestamp or an unknown level are skipped rather than failing the whole load.
        val parts = line.split('|', limit = 4)
        if (parts.size != 4) return null
        val timestamp = parts[0].toLongOrNull() ?: return null
        val level = runCatching { AppLogLevel.valueOf(parts[1]) }.getOrNull() ?: return null
        return AppLogEntry(
            timestamp = timestamp,
            level = level,
            tag = parts[2],
            message = parts[3],
        )
    }

    companion object {
        private const val LOG_FILE_NAME = "shice.log"
        private const val MAX_ENTRIES = 600
        private const val MAX_FILE_BYTES = 512L * 1024L
        private const val MAX_MESSAGE_LENGTH = 1_200
    }
}
