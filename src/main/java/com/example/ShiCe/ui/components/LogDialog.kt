/*
 * Shows the app's log entries in a dialog and lets the user clear them or copy them all to the
 * clipboard. The caller owns the list: clearing only invokes onClear, and the dialog redraws when
 * a new entries list arrives. The list is shown newest first, but the copied text keeps the
 * original oldest-first order. A local copied flag changes the copy button label and resets
 * whenever entries changes.
 */
package com.example.ShiCe.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.ShiCe.data.AppLogEntry
import com.example.ShiCe.data.AppLogLevel

@Composable
fun LogDialog(
    entries: List<AppLogEntry>,
    onClear: () -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on entries, so any new or changed list recreates the state as false. For example, an
    // entry logged after copying restores the original copy label.
    var copied by remember(entries) { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(verticalAlignment = Alignment.Top) {
                // Disabled on an empty list. The dialog clears nothing itself, so the caller must
                // pass a new list for the view to empty.
                TextButton(onClick = onClear, enabled = entries.isNotEmpty()) {
                    Text("清空")
                }
                // Builds a header line (time, level, tag) and a message line for each entry, with
                // a blank line between entries. If the clipboard service is unavailable, the safe
                // call skips setting the clip.
                TextButton(
                    onClick = {
                        val text = entries.joinToString("\n\n") { entry ->
                            "${entry.displayTime()}  ${entry.level.name}  ${entry.tag}\n${entry.message}"
                        }
                        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
                            ClipData.newPlainText("拾册日志", text)
                        )
                        copied = true
                    },
                    enabled = entries.isNotEmpty()
                ) {
                    Text(if (copied) "已复制" else "复制全部")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("关闭")
            }
        },
        title = { Text("运行日志") },
        text = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 220.dp, max = 520.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // With no entries, a placeholder replaces the list, and both action buttons above
                // are disabled.
                if (entries.isEmpty()) {
                    Text("暂无日志", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    // Newest entries first
                    val sortedEntries = entries.asReversed()
                    // asReversed gives a reversed view without copying, so index 0 is the last
                    // element of entries.
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Keys must be unique within the list. Adding the hash code keeps two
                        // entries with the same timestamp distinct, provided their hashes differ.
                        items(
                            count = sortedEntries.size,
                            key = { index ->
                                val entry = sortedEntries[index]
                                "${entry.timestamp}-${entry.hashCode()}"
                            }
                        ) { index ->
                            val entry = sortedEntries[index]
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                // The header row puts the muted time first, then the level name in
                                // its level colour.
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = entry.displayTime(),
                                        style = MaterialTheme.typography.labelMedium,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Text(
                                        text = entry.level.name,
                                        style = MaterialTheme.typography.labelMedium,
                                        color = levelColor(entry.level)
                                    )
                                }
                                // Tag and message share one line, unlike the copied text, which
                                // puts the message on its own line.
                                Text(
                                    text = "${entry.tag}: ${entry.message}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurface
                                )
                            }
                        }
                    }
                }
            }
        }
    )
}

/**
 * Maps each level to a theme colour role. The when has no else branch, so a new AppLogLevel value
 * needs its own branch here.
 */
@Composable
private fun levelColor(level: AppLogLevel) = when (level) {
    AppLogLevel.INFO -> MaterialTheme.colorScheme.primary
    AppLogLevel.WARN -> MaterialTheme.colorScheme.tertiary
    AppLogLevel.ERROR -> MaterialTheme.colorScheme.error
}
