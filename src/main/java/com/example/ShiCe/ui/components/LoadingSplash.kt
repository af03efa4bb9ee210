/*
 * Draws a full-screen loading screen with a centred title and message, an optional terminal-style
 * log panel in the top-right corner, and a progress area at the bottom. The caller supplies the
 * progress value, the log entries and whether the panel is shown. LoadingSplash keeps one local
 * flag that, after ten seconds, swaps the determinate bar for an endless bouncing-ball animation
 * and changes the status line. TerminalLogPanel shows only the newest entries, renders each
 * through TerminalLine and scrolls to the latest one.
 */
package com.example.ShiCe.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ShiCe.data.AppLogEntry
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.delay

/**
 * Upper bound on entries the log panel renders; older entries are dropped by takeLast before the
 * list is built.
 */
private const val MAX_TERMINAL_LINES = 30

@Composable
fun LoadingSplash(
    progress: Float,
    logs: List<AppLogEntry>,
    showTerminalLogs: Boolean,
    modifier: Modifier = Modifier
) {
    // remember keeps this flag across recompositions, but leaving and re-entering composition
    // resets it to false and restarts the timer.
    var funMode by remember { mutableStateOf(false) }
    // Keyed on Unit, so the ten-second timer starts once on entry and is not restarted by new
    // progress or logs; it is cancelled if the splash leaves composition first.
    LaunchedEffect(Unit) {
        delay(10_000)
        funMode = true
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "拾册",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.displayMedium
            )
            Text(
                text = "稍等一下，我们需要准备数据",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
        }

        if (showTerminalLogs) {
            TerminalLogPanel(
                logs = logs,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp)
                    .fillMaxWidth(0.56f)
                    .widthIn(min = 190.dp, max = 300.dp)
                    .height(190.dp)
            )
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 28.dp, vertical = 48.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // After the switch the bottom bar no longer reflects the progress argument.
            if (funMode) {
                BouncingProgressBar()
            } else {
                // Clamping keeps the bar in range, e.g. 1.3 draws a full bar and -0.2 an empty
                // one; remember(progress) rebuilds the lambda only when progress changes.
                val progressValue = remember(progress) { { progress.coerceIn(0f, 1f) } }
                LinearProgressIndicator(
                    progress = progressValue,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp),
                    strokeCap = StrokeCap.Round
                )
            }
            Text(
                text = if (funMode) "数据较多，我们正在继续准备" else "正在准备教材数据",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
            Text(
                text = "开发预览版 V12.4",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

@Composable
private fun TerminalLogPanel(
    logs: List<AppLogEntry>,
    modifier: Modifier = Modifier
) {
    val terminalGreen = Color(0xFF65FF9A)
    val terminalDim = Color(0xFF1C3A25)
    val terminalBackground = Color(0xE60A120C)

    // takeLast returns the whole list when it has 30 or fewer entries, otherwise only the tail,
    // e.g. 45 entries leave indices 15 to 44.
    val safeLogs = logs.takeLast(MAX_TERMINAL_LINES)
    val listState = rememberLazyListState()

    val cursorTransition = rememberInfiniteTransition(label = "terminal-cursor")
    // Pulses the cursor alpha between 0.2 and 1 over 620 ms each way; Reverse makes it fade back
    // instead of jumping to 0.2.
    val cursorAlpha by cursorTransition.animateFloat(initialValue = 0.2f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(620),
            repeatMode = RepeatMode.Reverse
        ), label = "cursor-alpha"
    )

    // This reruns when the newest shown entry changes, then scrolls to it.
    // With no entries there is nothing to scroll to.
    LaunchedEffect(safeLogs.lastOrNull()) {
        if (safeLogs.isNotEmpty()) {
            // The list holds exactly safeLogs in this case, so safeLogs.lastIndex is also the
            // index of the last list item.
            listState.animateScrollToItem(safeLogs.lastIndex)
        }
    }

    Column(
        modifier = modifier
            .background(terminalBackground, MaterialTheme.shapes.small)
            .border(1.dp, terminalDim, MaterialTheme.shapes.small)
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .background(terminalGreen, MaterialTheme.shapes.extraSmall)
            )
            Text(
                text = "LIVE LOG / PREVIEW",
                color = terminalGreen,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.labelSmall
            )
        }

        // weight(1f) gives the list whatever height is left after the header row and the cursor
        // line, so it scrolls inside the panel's fixed height.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(top = 8.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            // A single placeholder line keeps the panel from looking blank before the first entry
            // arrives.
            if (safeLogs.isEmpty()) {
                item {
                    TerminalLine(
                        text = "[boot] waiting for data...",
                        color = terminalGreen.copy(alpha = 0.82f)
                    )
                }
            } else {
                // Keys let the list keep item identity as old entries drop off the front of the
                // window; Compose requires each key to be unique among the shown items.
                items(
                    safeLogs,
                    key = { "${it.timestamp}-${it.hashCode()}" }
                ) { entry ->
                    TerminalLine(
                        text = "[${entry.level.tag}] ${entry.message}",
                        color = terminalGreen
                    )
                }
            }
        }

        // Blinking prompt under the list; only its alpha changes, driven by cursorAlpha.
        Text(
            text = "> _",
            style = TextStyle(
                color = terminalGreen.copy(alpha = cursorAlpha),
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )
        )
    }
}

@Composable
private fun TerminalLine(
    text: String,
    color: Color
) {
    // maxLines caps a long message at three lines, at most 36 sp tall with the 12 sp line height.
    Text(
        text = text,
        style = TextStyle(
            color = color,
            fontSize = 9.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 12.sp
        ),
        maxLines = 3
    )
}

/**
 * Indeterminate indicator: a ball that runs the track from left to right and back while hopping,
 * redrawn each frame from one phase value.
 */
@Composable
private fun BouncingProgressBar() {
    val transition = rememberInfiniteTransition(label = "loading-bounce")
    // phase rises linearly from 0 to 1 every 1.7 s and then restarts, since infiniteRepeatable
    // restarts by default.
    val phase by transition.animateFloat(initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1_700, easing = LinearEasing)),
        label = "bounce-phase"
    )
    val trackColor = MaterialTheme.colorScheme.surfaceVariant
    val ballColor = MaterialTheme.colorScheme.primary
    val accentColor = MaterialTheme.colorScheme.secondary

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
    ) {
        val barHeight = 6.dp.toPx()
        // Centres the 6 dp track vertically in the 52 dp canvas.
        val top = (size.height / 2f) - (barHeight / 2f)
        drawRoundRect(color = trackColor, topLeft = Offset(0f, top), size = Size(size.width, barHeight), cornerRadius = CornerRadius(barHeight / 2f, barHeight / 2f))

        val ballRadius = 8.dp.toPx()
        // travel is how far the ball centre may move while the ball stays inside the width;
        // coerceAtLeast stops it going negative when the canvas is narrower than the ball.
        val travel = (size.width - ballRadius * 2f).coerceAtLeast(0f)
        // The first half of the cycle moves the ball right and the second half brings it back; at
        // density 1 with width 316 px, travel is 300, so phase 0.25 and phase 0.75 both give x = 8
        // + 0.5 * 300 = 158.
        val x = if (phase <= 0.5f) ballRadius + (phase / 0.5f) * travel else ballRadius + ((1f - phase) / 0.5f) * travel
        // The same 0 to 1 to 0 fraction feeds sin(t * PI), giving 0 at both ends and 1 at
        // mid-track, which is one hop each way and two per cycle.
        val jump = sin(if (phase <= 0.5f) (phase / 0.5f) * PI else ((1f - phase) / 0.5f) * PI).toFloat()
        // At jump 1 the centre rises to ballRadius from the top, so the ball just touches the top
        // edge; at jump 0 it sits on the track's centre line.
        val y = (size.height / 2f) - jump * (size.height / 2f - ballRadius)

        drawCircle(color = ballColor, radius = ballRadius, center = Offset(x, y))
        // A smaller accent dot drawn over the ball at 42 percent of its radius.
        drawCircle(color = accentColor, radius = ballRadius * 0.42f, center = Offset(x, y))
        // A faint outline ring at 1.7 times the radius, drawn as a stroke so the track stays
        // visible through it.
        drawCircle(color = ballColor.copy(alpha = 0.18f), radius = ballRadius * 1.7f, center = Offset(x, y), style = Stroke(width = 2.dp.toPx()))
    }
}
