package com.example.ShiCe.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ShiCe.data.TextbookParser
import com.example.ShiCe.data.db.DownloadHistoryEntity
import com.example.ShiCe.download.DownloadProgress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun DownloadsScreen(
    history: List<DownloadHistoryEntity>,
    progress: DownloadProgress?,
    onOpenBook: (DownloadHistoryEntity) -> Unit,
    onDelete: (DownloadHistoryEntity) -> Unit,
    onRedownload: (DownloadHistoryEntity) -> Unit,
    onClear: () -> Unit
) {
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("下载记录") },
            actions = { TextButton(onClick = onClear, enabled = history.isNotEmpty()) { Text("清空") } }
        )
        if (history.isEmpty()) {
            EmptyState("暂无下载记录")
            return@Column
        }
        LazyColumn(
            contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 104.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxSize()
        ) {
            items(history, key = { it.id }) { item ->
                // The running task's row follows its live page count.
                val live = progress?.takeIf { it.taskId == item.id && it.isActive }
                HistoryRow(item, live, onOpenBook, onDelete, onRedownload)
            }
        }
    }
}

@Composable
private fun HistoryRow(
    item: DownloadHistoryEntity,
    live: DownloadProgress?,
    onOpenBook: (DownloadHistoryEntity) -> Unit,
    onDelete: (DownloadHistoryEntity) -> Unit,
    onRedownload: (DownloadHistoryEntity) -> Unit
) {
    val status = when (item.status) {
        "success" -> "已完成"
        "partial" -> "部分完成"
        "failed" -> "失败"
        "canceled" -> "已取消"
        "downloading" -> if (live != null) "下载中 ${live.completedPages}/${live.totalPages}" else "下载中"
        else -> item.status
    }
    val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        .format(Date(item.completedAt.takeIf { it > 0L } ?: item.createdAt))
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.title, style = MaterialTheme.typography.titleSmall)
            Text(
                text = "$status · $time · ${TextbookParser.formatSize(item.sizeBytes)}",
                color = if (item.status == "failed") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            if (item.missingPages.isNotBlank()) {
                Text("缺失页：${item.missingPages}", color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
            }
            if (item.error.isNotBlank()) {
                Text(item.error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                if (item.status == "success" || item.status == "partial") {
                    TextButton(onClick = { onOpenBook(item) }) { Text("打开") }
                }
                TextButton(onClick = { onRedownload(item) }) { Text("重新下载") }
                TextButton(onClick = { onDelete(item) }) { Text("删除") }
            }
        }
    }
}
