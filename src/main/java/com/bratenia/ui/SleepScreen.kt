/*
 * Renders the report tab as one lazy list driven wholly by SleepUiState, and sends every user
 * action out through a callback, so nothing changes until a new state arrives. The list runs:
 * header, view-mode choice, then either the recent-day chips or the month calendar, then, for a
 * selected day, an optional night picker, the summary card, the event filter, the clips and the
 * full recordings. The details follow the day narrowed to selectedRecordId. Clip and recording
 * rows share one playbackProgress; only the row whose id matches the playing id shows a slider.
 */
package com.bratenia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.bratenia.data.AudioEventType
import com.bratenia.data.AudioSegment
import com.bratenia.data.SleepRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The Sleep tab: the day and month reports, the event clips and the full recording of a night. */
@Composable
internal fun SleepScreen(
    state: SleepUiState,
    modifier: Modifier,
    onSleepViewModeSelected: (SleepViewMode) -> Unit,
    onDateSelected: (String) -> Unit,
    onRecordSelected: (String?) -> Unit,
    onCalendarPrevious: () -> Unit,
    onCalendarNext: () -> Unit,
    onDeleteRecord: (String) -> Unit,
    onDeleteSegment: (String, String) -> Unit,
    onPlayPauseSegment: (AudioSegment) -> Unit,
    onPlayPauseRawRecord: (SleepRecord) -> Unit,
    onSeek: (Float) -> Unit,
    onFilterChanged: (AudioEventType?) -> Unit,
) {
    val day = state.selectedDaySummary
    // The day narrowed by scopedToRecord to the chosen night; both values must be non-null before
    // any detail below is drawn.
    val summary = day?.scopedToRecord(state.selectedRecordId)
    LazyColumn(modifier, contentPadding = ScreenPadding, verticalArrangement = ItemSpacing) {
        item(content = headerReport)
        item { ChoiceRow(SleepViewMode.entries.map { it to it.label }, state.sleepViewMode, onSleepViewModeSelected) }
        if (state.sleepViewMode == SleepViewMode.DAY) {
            item {
                LazyRow(horizontalArrangement = ItemSpacing) {
                    // Keyed by dateKey, so a chip keeps its identity as the seven-day window
                    // moves.
                    items(state.recentDays, key = { it.dateKey }) { cell ->
                        FilterChip(
                            selected = cell.dateKey == state.selectedDateKey,
                            onClick = { onDateSelected(cell.dateKey) },
                            label = { Text(if (cell.summary != null) "${cell.dayOfMonth}日 ●" else "${cell.dayOfMonth}日") }
                        )
                    }
                }
            }
        } else {
            // Picking a day in the month grid selects it and switches back to day view, where its
            // details show under the chip strip.
            monthCalendar(state, onCalendarPrevious, onCalendarNext) { dateKey ->
                onDateSelected(dateKey)
                onSleepViewModeSelected(SleepViewMode.DAY)
            }
        }
        // Without a summary, only the "no record" card is shown, and return@LazyColumn stops the
        // list builder so nothing below is added. A null selectedDateKey prints as an empty
        // prefix.
        if (day == null || summary == null) {
            cardItem { Text("${state.selectedDateKey ?: ""} 没有睡眠记录") }
            return@LazyColumn
        }
        // The night picker appears only when a day holds more than one record. Its first choice,
        // null, means the whole day.
        if (day.records.size > 1) {
            item {
                ChoiceRow(listOf<Pair<String?, String>>(null to "全天") + day.records.map { it.id to timeRange(it) }, state.selectedRecordId, onRecordSelected)
            }
        }
        cardItem { DaySummary(summary) }
        // A null filter keeps every clip; otherwise only clips of that one type remain.
        val clips = summary.segments.filter { state.segmentFilter == null || it.type == state.segmentFilter }
        item {
            ChoiceRow(listOf<Pair<AudioEventType?, String>>(null to "全部") + AudioEventType.entries.map { it to it.label }, state.segmentFilter, onFilterChanged)
        }
        if (clips.isEmpty()) cardItem { Text("没有事件录音") }
        clips.forEach { clip ->
            cardItem {
                Text("${clip.type.label} · ${clockTime(clip.startTime)} · ${clip.durationMillis / 1000} 秒")
                // Every row gets the same progress value, but only the row whose id matches
                // playingSegmentId shows the slider.
                PlaybackRow(state.playingSegmentId == clip.id, state.playbackProgress, { onPlayPauseSegment(clip) }, onSeek)
                // Both the owning record's id and the clip's id are passed, so the handler can
                // find the clip under its night.
                OutlinedButton(onClick = { onDeleteSegment(clip.recordId, clip.id) }, content = outlinedButtonDeleteDetail)
            }
        }
        // Only nights that still have their full recording get a playback card.
        summary.records.filter { it.hasRawAudio }.forEach { record ->
            cardItem {
                Text("完整录音 · ${timeRange(record)}", fontWeight = FontWeight.Bold)
                PlaybackRow(state.playingRawRecordId == record.id, state.playbackProgress, { onPlayPauseRawRecord(record) }, onSeek)
                OutlinedButton(onClick = { onDeleteRecord(record.id) }, content = outlinedButtonDelete)
            }
        }
    }
}

@Composable
private fun DaySummary(summary: SleepDaySummary) {
    Text(summary.dateKey, style = MaterialTheme.typography.titleMedium)
    Text("时长 ${summary.formattedDuration()} · 质量 ${summary.quality.label}")
    AudioEventType.entries.forEach { type ->
        val seconds = summary.eventDurationMillisFor(type) / 1000
        Text("${type.label}：${summary.eventCountFor(type)} 次，共 ${seconds / 60} 分 ${seconds % 60} 秒")
    }
    Text(
        String.format(
            Locale.getDefault(), "平均 %.1f dB · 最高 %.1f dB · %d 个采样点",
            summary.averageDecibel, summary.maxDecibel, summary.debugStats.pointCount
        )
    )
}

@Composable
private fun PlaybackRow(playing: Boolean, progress: Float, onPlayPause: () -> Unit, onSeek: (Float) -> Unit) {
    TextButton(onClick = onPlayPause) { Text(if (playing) "暂停" else "播放") }
    // The Slider uses its default 0..1 range, so progress and each seek value are fractions of the
    // whole clip.
    if (playing) Slider(value = progress, onValueChange = onSeek)
}

private fun androidx.compose.foundation.lazy.LazyListScope.monthCalendar(
    state: SleepUiState,
    onCalendarPrevious: () -> Unit,
    onCalendarNext: () -> Unit,
    onDayPicked: (String) -> Unit,
) {
    item {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = onCalendarPrevious, content = textButtonPreviousMonth)
            // The month label stays empty while visibleMonthMillis is null.
            Text(state.visibleMonthMillis?.let { SimpleDateFormat("yyyy年M月", Locale.CHINA).format(Date(it)) } ?: "")
            TextButton(onClick = onCalendarNext, content = textButtonNextMonth)
        }
    }
    cardItem {
        Row(Modifier.fillMaxWidth()) {
            // The header starts on Monday to match the grid that monthDays builds.
            listOf("一", "二", "三", "四", "五", "六", "日").forEach {
                Text(it, Modifier.weight(1f), textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // Every seven cells make one row; this lines up only because monthDays always returns
        // whole weeks.
        state.monthDays.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth()) {
                week.forEach { cell ->
                    val hasReport = cell.summary != null
                    // Only days with a report respond to a tap; the others get a plain Modifier.
                    Column(
                        Modifier.weight(1f).padding(vertical = 4.dp)
                            .then(if (hasReport) Modifier.clickable { onDayPicked(cell.dateKey) } else Modifier),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            "${cell.dayOfMonth}",
                            color = when {
                                // Padding days from the next or previous month are drawn in the
                                // outline colour first, even when they have a report, because this
                                // branch is checked before hasReport.
                                !cell.inVisibleMonth -> MaterialTheme.colorScheme.outline
                                hasReport -> MaterialTheme.colorScheme.primary
                                else -> MaterialTheme.colorScheme.onSurface
                            },
                            fontWeight = if (hasReport) FontWeight.Bold else FontWeight.Normal
                        )
                        if (hasReport) Text("●", color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
    }
}

/**
 * SimpleDateFormat uses the default time zone, so clip times agree with the aggregator's date
 * keys.
 */
private fun clockTime(millis: Long): String = SimpleDateFormat("HH:mm", Locale.US).format(Date(millis))

private fun timeRange(record: SleepRecord): String = "${clockTime(record.startTime)}-${clockTime(record.endTime)}"
