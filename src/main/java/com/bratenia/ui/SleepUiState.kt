package com.bratenia.ui

import com.bratenia.data.ActiveRecordingStats
import com.bratenia.data.AudioEventType
import com.bratenia.data.AudioSegment
import com.bratenia.data.AudioStorageStatus
import com.bratenia.data.SleepDataPoint
import com.bratenia.data.SleepRecord
import com.bratenia.data.SleepSettings

/**
 * Everything the screens show; BrateNiaViewModel replaces it with copies.
 */
data class SleepUiState(
    val selectedTab: MainTab = MainTab.Record,
    val sleepViewMode: SleepViewMode = SleepViewMode.DAY,
    val records: List<SleepRecord> = emptyList(),
    val settings: SleepSettings = SleepSettings(),
    val audioStorageStatus: AudioStorageStatus = AudioStorageStatus(),
    val activeRecordingId: String? = null,
    val activeRecordingStart: Long? = null,
    val activePoints: List<SleepDataPoint> = emptyList(),
    val activeSegments: List<AudioSegment> = emptyList(),
    val activeStats: ActiveRecordingStats = ActiveRecordingStats.EMPTY,
    val recordingNotice: String? = null,
    val isRecordingStarting: Boolean = false,
    val isRecordingStopping: Boolean = false,
    val selectedDateKey: String? = null,
    val visibleMonthMillis: Long? = null,
    val daySummaries: Map<String, SleepDaySummary> = emptyMap(),
    val selectedDaySummary: SleepDaySummary? = null,
    val selectedRecordId: String? = null,
    val recentDays: List<SleepDayCell> = emptyList(),
    val monthDays: List<SleepDayCell> = emptyList(),
    val segmentFilter: AudioEventType? = null,
    val playingSegmentId: String? = null,
    val playingRawRecordId: String? = null,
    val playbackProgress: Float = 0f,
    val playbackPositionMs: Long = 0L,
    val playbackDurationMs: Long = 0L,
    val systemCheckState: SystemCheckState = SystemCheckState(),
    val updateState: UpdateState = UpdateState(),
)
