package com.bratenia.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.bratenia.data.AudioEventType
import java.util.Locale
import kotlinx.coroutines.delay

/** The Record tab: start a night, watch it live, and stop it with a long press. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun RecordScreen(
    state: SleepUiState,
    modifier: Modifier,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onRefresh: () -> Unit,
    onDismissNotice: () -> Unit,
) {
    val start = state.activeRecordingStart
    val busy = start != null || state.isRecordingStarting || state.isRecordingStopping
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    if (busy) {
        LaunchedEffect(Unit) {
            while (true) {
                onRefresh()
                now = System.currentTimeMillis()
                delay(REFRESH_INTERVAL_MS)
            }
        }
    }
    LazyColumn(modifier, contentPadding = ScreenPadding, verticalArrangement = ItemSpacing) {
        item(content = headerRecord)
        state.recordingNotice?.let { notice ->
            cardItem {
                Text(notice)
                TextButton(onClick = onDismissNotice, content = textButtonGotIt)
            }
        }
        if (!busy) {
            item { Button(onClick = onStart, modifier = Modifier.fillMaxWidth(), content = buttonStartRecording) }
            return@LazyColumn
        }
        cardItem {
            val status = when {
                state.isRecordingStarting -> "正在启动录音…"
                state.isRecordingStopping -> "正在保存本次记录…"
                else -> "正在记录"
            }
            Text(status, style = MaterialTheme.typography.titleMedium)
            Text(formatElapsed(now - (start ?: now)), style = MaterialTheme.typography.displaySmall)
            val stats = state.activeStats
            Text(
                String.format(
                    Locale.getDefault(), "平均 %.1f dB · 最高 %.1f dB · %d 个采样点",
                    stats.averageDecibel, stats.maxDecibel, stats.pointCount
                )
            )
            if (stats.pausedForPlayback) Text("正在播放音频，识别已暂停", color = MaterialTheme.colorScheme.error)
            AudioEventType.entries.forEach { type ->
                Text("${type.label}：${state.activeSegments.count { it.type == type }} 段")
            }
            state.activePoints.lastOrNull()?.let { Text(String.format(Locale.getDefault(), "当前 %.1f dB", it.decibel)) }
        }
        item {
            Surface(
                color = MaterialTheme.colorScheme.primary,
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier.fillMaxWidth().combinedClickable(onClick = {}, onLongClick = onStop)
            ) {
                Text(
                    "醒后长按停止",
                    modifier = Modifier.padding(20.dp),
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onPrimary
                )
            }
        }
    }
}

private fun formatElapsed(millis: Long): String {
    val seconds = millis.coerceAtLeast(0L) / 1000L
    return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
}

private const val REFRESH_INTERVAL_MS = 1_000L
