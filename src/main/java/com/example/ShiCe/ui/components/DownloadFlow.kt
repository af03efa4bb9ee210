/*
 * Draws a four-step horizontal progress flow for a download task from a single DownloadProgress
 * snapshot, followed by one line of status text. DownloadFlow first turns the current stage into
 * one state per step with stepStates, then draws a FlowNode for each step with a connector between
 * neighbours, and puts the text from flowDetail underneath. The order of the steps list is shared
 * with stepStates: index 0 is probing, 1 downloading, 2 merging and 3 finished, so reordering one
 * without the other shows the wrong steps as done. All colours come from the MaterialTheme colour
 * scheme.
 */
package com.example.ShiCe.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ShiCe.download.DownloadProgress
import com.example.ShiCe.download.DownloadStage

/**
 * The order is fixed and its size sets how many states stepStates builds, so DownloadFlow can
 * index this list with the same index as the states list.
 */
private val steps = listOf(
    FlowStep("探测页数", Icons.Rounded.Search),
    FlowStep("下载页面", Icons.Rounded.CloudDownload),
    FlowStep("合并 PDF", Icons.Rounded.PictureAsPdf),
    FlowStep("完成", Icons.Rounded.Check),
)

@Composable
fun DownloadFlow(
    progress: DownloadProgress,
    modifier: Modifier = Modifier,
) {
    // States are recomputed from progress on each recomposition, so nothing here holds state of
    // its own.
    val states = stepStates(progress)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Nodes have weight 1 and connectors weight 0.28, so with four nodes and three
            // connectors each node takes about 1/4.84 of the row width.
            states.forEachIndexed { index, state ->
                FlowNode(
                    step = steps[index],
                    state = state,
                    progress = progress,
                    modifier = Modifier.weight(1f)
                )
                // No connector follows the last node. The 17.dp top padding plus half of the 2.dp
                // height gives 18.dp, which lines the connector up with the centre of the 36.dp
                // circle in FlowNode.
                if (index < states.lastIndex) {
                    // Connector line between two neighbouring steps
                    Box(
                        modifier = Modifier
                            .weight(0.28f)
                            .padding(top = 17.dp)
                            .height(2.dp)
                            .background(connectorColor(states[index], states[index + 1]))
                    )
                }
            }
        }

        Text(
            text = flowDetail(progress),
            modifier = Modifier.fillMaxWidth(),
            color = when (progress.stage) {
                // A failed task shows its text in the error colour and a partial one in tertiary.
                // COMPLETED and PARTIAL give identical step states, so this colour and the text
                // are the only places where they differ.
                DownloadStage.FAILED -> MaterialTheme.colorScheme.error
                DownloadStage.PARTIAL -> MaterialTheme.colorScheme.tertiary
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            },
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun FlowNode(
    step: FlowStep,
    state: FlowStepState,
    progress: DownloadProgress,
    modifier: Modifier = Modifier,
) {
    // The same colour tints the icon, fills the circle at 16% alpha and colours the label for
    // every state except WAITING.
    val color = stateColor(state)
    val icon = when (state) {
        // A failed step swaps its own icon for the error icon, but its label stays the same.
        FlowStepState.FAILED -> Icons.Rounded.Error
        else -> step.icon
    }
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(color.copy(alpha = 0.16f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = color
            )
        }
        Text(
            text = step.label,
            color = if (state == FlowStepState.WAITING) MaterialTheme.colorScheme.onSurfaceVariant else color,
            fontWeight = if (state == FlowStepState.ACTIVE) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = MaterialTheme.typography.labelSmall
        )
        // Each node draws its own bar, so a node's bar reflects only that node's state.
        StepProgressBar(progress = progress, state = state)
    }
}

@Composable
private fun StepProgressBar(
    progress: DownloadProgress,
    state: FlowStepState,
) {
    val modifier = Modifier
        .fillMaxWidth()
        .height(4.dp)
    when (state) {
        // stepStates marks a step ACTIVE only for PROBING, DOWNLOADING or MERGING, so the
        // indeterminate branch covers probing and merging.
        FlowStepState.ACTIVE -> {
            // Only the download stage reports a measurable fraction
            if (progress.stage == DownloadStage.DOWNLOADING) {
                // The lambda reads progressFraction when the bar is drawn, so page updates move
                // the bar as the progress object changes.
                LinearProgressIndicator(
                    progress = { progress.progressFraction },
                    modifier = modifier,
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                )
            } else {
                LinearProgressIndicator(
                    modifier = modifier,
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                )
            }
        }

        FlowStepState.DONE -> {
            // DONE, FAILED and CANCELED all show a full bar, and only the colour tells them apart.
            LinearProgressIndicator(
                progress = { 1f },
                modifier = modifier,
                color = MaterialTheme.colorScheme.secondary,
                trackColor = MaterialTheme.colorScheme.surfaceVariant
            )
        }

        FlowStepState.FAILED -> {
            LinearProgressIndicator(
                progress = { 1f },
                modifier = modifier,
                color = MaterialTheme.colorScheme.error,
                trackColor = MaterialTheme.colorScheme.surfaceVariant
            )
        }

        FlowStepState.CANCELED -> {
            LinearProgressIndicator(
                progress = { 1f },
                modifier = modifier,
                color = MaterialTheme.colorScheme.tertiary,
                trackColor = MaterialTheme.colorScheme.surfaceVariant
            )
        }

        FlowStepState.WAITING -> {
            // A waiting step shows an empty track rather than no bar, so every node keeps the same
            // height.
            LinearProgressIndicator(
                progress = { 0f },
                modifier = modifier,
                color = MaterialTheme.colorScheme.outlineVariant,
                trackColor = MaterialTheme.colorScheme.surfaceVariant
            )
        }
    }
}

/**
 * This is composable only because it reads MaterialTheme. It has one branch per state with no
 * else, so a new state must be given a colour here.
 */
@Composable
private fun stateColor(state: FlowStepState): Color {
    return when (state) {
        FlowStepState.WAITING -> MaterialTheme.colorScheme.outline
        FlowStepState.ACTIVE -> MaterialTheme.colorScheme.primary
        FlowStepState.DONE -> MaterialTheme.colorScheme.secondary
        FlowStepState.FAILED -> MaterialTheme.colorScheme.error
        FlowStepState.CANCELED -> MaterialTheme.colorScheme.tertiary
    }
}

@Composable
private fun connectorColor(
    current: FlowStepState,
    next: FlowStepState,
): Color {
    // The colour depends on both ends of the connector. In MERGING (DONE, DONE, ACTIVE, WAITING)
    // the first two connectors are primary and the last is outlineVariant. A failure at step 1
    // (DONE, FAILED, WAITING, WAITING) gives outlineVariant, then error, then outlineVariant,
    // because FAILED as the next step matches neither ACTIVE nor DONE.
    return when {
        current == FlowStepState.FAILED -> MaterialTheme.colorScheme.error
        next == FlowStepState.ACTIVE || next == FlowStepState.DONE -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.outlineVariant
    }
}

private fun stepStates(progress: DownloadProgress): List<FlowStepState> {
    // Every step starts as WAITING, which is also the whole result for IDLE.
    val states = MutableList(steps.size) { FlowStepState.WAITING }

    fun markDoneThrough(index: Int) {
        // The range is inclusive, so markDoneThrough(3) marks all four steps DONE.
        for (i in 0..index) {
            states[i] = FlowStepState.DONE
        }
    }

    fun markFailed(index: Int) {
        // Steps before the failed one count as done. A failure at index 0 marks nothing else.
        if (index > 0) markDoneThrough(index - 1)
        states[index] = FlowStepState.FAILED
    }

    when (progress.stage) {
        DownloadStage.IDLE -> Unit

        DownloadStage.PROBING -> {
            states[0] = FlowStepState.ACTIVE
        }

        DownloadStage.DOWNLOADING -> {
            states[0] = FlowStepState.DONE
            states[1] = FlowStepState.ACTIVE
        }

        DownloadStage.MERGING -> {
            markDoneThrough(1)
            states[2] = FlowStepState.ACTIVE
        }

        DownloadStage.COMPLETED -> {
            markDoneThrough(3)
        }

        // A partial result is still shown as fully finished. The missing pages appear only in
        // flowDetail.
        DownloadStage.PARTIAL -> {
            markDoneThrough(3)
        }

        // The step where the task stopped is taken from the stage it was in
        DownloadStage.FAILED -> {
            // Any failedStage other than the three working stages maps to step 0, so a failure
            // with no recorded stage is drawn on the probing step.
            markFailed(
                when (progress.failedStage) {
                    DownloadStage.PROBING -> 0
                    DownloadStage.DOWNLOADING -> 1
                    DownloadStage.MERGING -> 2
                    else -> 0
                }
            )
        }

        DownloadStage.CANCELING,
        DownloadStage.CANCELED -> {
            // This uses the same mapping as the FAILED case and also falls back to step 0.
            // CANCELING and CANCELED produce the same states and differ only in their text.
            val index = when (progress.failedStage) {
                DownloadStage.PROBING -> 0
                DownloadStage.DOWNLOADING -> 1
                DownloadStage.MERGING -> 2
                else -> 0
            }
            // Only the step where the task stopped changes from WAITING.
            states[index] = FlowStepState.CANCELED
        }
    }

    return states
}

private fun flowDetail(progress: DownloadProgress): String {
    return when (progress.stage) {
        DownloadStage.PROBING -> "正在确认教材总页数"
        // For example, 12 completed pages out of 80 shows "12/80 页 · " followed by speedText
        // exactly as given.
        DownloadStage.DOWNLOADING -> "${progress.completedPages}/${progress.totalPages} 页 · ${progress.speedText}"
        DownloadStage.MERGING -> "正在把页面写入 PDF 文件"
        DownloadStage.COMPLETED -> "PDF 已生成并保存"
        DownloadStage.PARTIAL -> "PDF 已生成，缺失 ${progress.missingPages.size} 页"
        DownloadStage.CANCELING -> "正在停止当前任务"
        DownloadStage.CANCELED -> "任务已取消，断点文件已保留"
        // A blank or whitespace-only error falls back to the fixed failure message.
        DownloadStage.FAILED -> progress.error.ifBlank { "下载失败" }
        // IDLE yields an empty string, so the Text below the steps still takes up its place but
        // shows nothing.
        DownloadStage.IDLE -> ""
    }
}
