package com.example.ShiCe.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ShiCe.data.model.Textbook
import com.example.ShiCe.download.DownloadProgress
import com.example.ShiCe.download.DownloadStage
import com.example.ShiCe.ui.components.DownloadFlow

@Composable
fun DetailScreen(
    book: Textbook?,
    progress: DownloadProgress?,
    isFavorite: Boolean,
    onToggleFavorite: (Textbook) -> Unit,
    onBack: () -> Unit,
    onRetry: (Textbook) -> Unit,
    onDownload: (Textbook) -> Unit,
    onCancel: () -> Unit,
    onDone: (DownloadProgress) -> Unit
) {
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("教材详情") },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回") }
            },
            actions = {
                if (book != null) {
                    IconButton(onClick = { onToggleFavorite(book) }) {
                        Icon(
                            imageVector = if (isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                            contentDescription = if (isFavorite) "移出书架" else "加入书架",
                            tint = if (isFavorite) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        )
        if (book == null) {
            EmptyState("未选择教材")
            return@Column
        }
        // Only this book's task shows here; another book's task stays in the banner.
        val task = progress?.takeIf { it.bookId == book.id }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(PaddingValues(16.dp, 8.dp, 16.dp, 104.dp)),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(book.title, style = MaterialTheme.typography.headlineSmall)
            Text(bookFacts(book), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
            listOf(
                "出版社" to book.publisher,
                "大小" to book.sizeText,
                "更新时间" to book.updateTime
            ).forEach { (label, value) ->
                Text(
                    text = "$label：${value.ifBlank { "-" }}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            if (task != null) DownloadFlow(progress = task, modifier = Modifier.padding(vertical = 8.dp))
            when {
                task?.isActive == true -> OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("取消") }
                task?.stage == DownloadStage.COMPLETED || task?.stage == DownloadStage.PARTIAL ->
                    Button(onClick = { onDone(task) }, modifier = Modifier.fillMaxWidth()) { Text("打开 PDF") }
                task?.stage == DownloadStage.FAILED || task?.stage == DownloadStage.CANCELED ->
                    Button(onClick = { onRetry(book) }, modifier = Modifier.fillMaxWidth()) { Text("重试") }
                else -> Button(onClick = { onDownload(book) }, modifier = Modifier.fillMaxWidth()) { Text("下载") }
            }
        }
    }
}
