/*
 * Shows the state of one download as a card that switches between a slim collapsed strip and an
 * expanded panel. The collapsed strip has the title, a short status, an expand button and a thin
 * progress bar. The expanded panel has the title, a full status line, a cancel or close button and
 * DownloadFlow. Only the collapsed flag lives here; the caller supplies every other value through
 * DownloadProgress and decides what onCancel and onDismiss do. The short and long status strings
 * come from two when-mappings over DownloadStage further down.
 */
package com.example.ShiCe.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ShiCe.download.DownloadProgress
import com.example.ShiCe.download.DownloadStage

@Composable
fun DownloadBanner(
    progress: DownloadProgress,
    onCancel: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held with remember, so the flag survives recomposition but resets to expanded when the
    // banner leaves composition.
    var collapsed by remember { mutableStateOf(false) }
    // Keyed on taskId, so a new task restarts the effect and re-expands the banner, while progress
    // updates within the same task leave the user's collapse choice alone.
    LaunchedEffect(progress.taskId) { collapsed = false }
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        shape = RoundedCornerShape(if (collapsed) 8.dp else 12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
    ) {
        if (collapsed) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(48.dp).padding(start = 14.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The 14dp start padding plus this 34dp spacer make 48dp, the same width as
                    // the trailing icon button, so the centred title sits roughly mid-card.
                    Spacer(Modifier.width(34.dp))
                    Text(
                        text = progress.title,
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The status text has no weight, so it takes its natural width and the title
                    // ellipsizes first when space runs out.
                    Text(
                        text = compactStatus(progress),
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    IconButton(onClick = { collapsed = false }) { Icon(Icons.Default.ChevronRight, contentDescription = "展开下载进度") }
                }
                // Sits directly under the 48dp row, so the strip totals 51dp with the 3dp bar.
                CollapsedProgressBar(progress)
            }
        } else Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = progress.title,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        text = statusText(progress),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Cancel is offered only while the task is active; once it has stopped, the slot
                // becomes a close button that calls onDismiss instead.
                if (progress.isActive) {
                    TextButton(onClick = onCancel) { Text("取消") }
                } else {
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = "关闭")
                    }
                }
                // Collapsing only flips the local flag and never notifies the caller.
                IconButton(onClick = { collapsed = true }) { Icon(Icons.Default.ExpandMore, contentDescription = "折叠下载进度") }
            }
            DownloadFlow(progress = progress)
        }
    }
}

@Composable
private fun CollapsedProgressBar(progress: DownloadProgress) {
    // Stages that carry a meaningful page fraction get a determinate bar. PROBING, MERGING,
    // CANCELING and IDLE fall through to the indeterminate animation.
    if (progress.stage in setOf(DownloadStage.DOWNLOADING, DownloadStage.COMPLETED, DownloadStage.PARTIAL, DownloadStage.FAILED, DownloadStage.CANCELED)) {
        // Remembered per progress instance, so each new DownloadProgress value yields a fresh
        // lambda that reads its own fraction.
        val fraction = remember(progress) { { progress.progressFraction } }
        LinearProgressIndicator(progress = fraction, modifier = Modifier.fillMaxWidth().height(3.dp))
    } else {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(3.dp))
    }
}

/**
 * Long status for the expanded panel. For example, DOWNLOADING with completedPages 12 and
 * totalPages 40 gives "12/40 页 · " followed by speedText. FAILED shows the error message, or the
 * generic text when it is blank. Both mappings are exhaustive when expressions without else, so
 * any new stage must be added to each.
 */
private fun statusText(progress: DownloadProgress): String = when (progress.stage) {
    DownloadStage.PROBING -> "正在探测页数"
    DownloadStage.DOWNLOADING -> "${progress.completedPages}/${progress.totalPages} 页 · ${progress.speedText}"
    DownloadStage.MERGING -> "正在合并 PDF"
    DownloadStage.COMPLETED -> "已保存到 Downloads/拾册"
    DownloadStage.PARTIAL -> "已生成 PDF，缺失 ${progress.missingPages.size} 页"
    DownloadStage.FAILED -> progress.error.ifBlank { "下载失败" }
    DownloadStage.CANCELING -> "正在取消当前任务"
    DownloadStage.CANCELED -> "任务已取消，可重新开始"
    DownloadStage.IDLE -> ""
}

/**
 * Short status for the collapsed row. DOWNLOADING drops the speed and keeps only the counts, for
 * example "12/40", so it fits beside the title. IDLE yields an empty string, leaving just the
 * title.
 */
private fun compactStatus(progress: DownloadProgress): String = when (progress.stage) {
    DownloadStage.PROBING -> "探测"
    DownloadStage.DOWNLOADING -> "${progress.completedPages}/${progress.totalPages}"
    DownloadStage.MERGING -> "合并"
    DownloadStage.COMPLETED -> "完成"
    DownloadStage.PARTIAL -> "部分完成"
    DownloadStage.FAILED -> "失败"
    DownloadStage.CANCELING -> "取消中"
    DownloadStage.CANCELED -> "已取消"
    DownloadStage.IDLE -> ""
}
