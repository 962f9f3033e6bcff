/*
 * Holds the whole screen state as one Compose-observed SleepUiState and rebuilds it from
 * SleepRepository. refresh() reads records, segments and points, caches them per record id until
 * invalidateCache() runs, and aggregates them into day summaries, the recent seven days and a
 * month grid. Recording start and stop are shown before the service confirms them:
 * markRecordingStarting keeps a pending start guarded by a 10 s watchdog, and
 * markRecordingStopping polls refresh until the stored start time disappears. Deletions patch the
 * cached data in memory first and remove files on Dispatchers.IO afterwards. A single MediaPlayer
 * plus a polling job drives playback progress.
 */
package com.bratenia.ui

import android.app.Application
import android.media.MediaPlayer
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bratenia.audio.SleepRecordingService
import com.bratenia.audio.WavAudioWriter
import com.bratenia.data.ActiveRecordingStats
import com.bratenia.data.AppThemeMode
import com.bratenia.data.AudioEventType
import com.bratenia.data.AudioFilePolicy
import com.bratenia.data.AudioSegment
import com.bratenia.data.RecognitionSensitivity
import com.bratenia.data.SleepDataPoint
import com.bratenia.data.SleepRecord
import com.bratenia.data.SleepRepository
import com.bratenia.data.StoragePreparationResult
import com.bratenia.data.StorageStrategy
import com.bratenia.ui.SleepReportAggregator.addMonths
import com.bratenia.ui.SleepReportAggregator.aggregateByDate
import com.bratenia.ui.SleepReportAggregator.latestDateKey
import com.bratenia.ui.SleepReportAggregator.monthDays
import com.bratenia.ui.SleepReportAggregator.monthStartMillis
import com.bratenia.ui.SleepReportAggregator.recentSevenDays
import com.bratenia.ui.SleepReportAggregator.todayKey
import com.bratenia.update.AppUpdateManager
import com.bratenia.update.UpdateCheckResult
import com.bratenia.update.UpdateDownloadResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Length of the watchdog and of the pending-start window: a start with no stored start time after
 * this many ms counts as failed.
 */
private const val RECORDING_START_TIMEOUT_MS = 10_000L
/**
 * The stop monitor makes 20 fast polls 1 s apart and then 48 slow polls 5 s apart, so it gives up
 * after 20 s + 240 s = 260 s.
 */
private const val RECORDING_STOP_FAST_POLL_COUNT = 20
private const val RECORDING_STOP_FAST_POLL_MS = 1_000L

private const val RECORDING_STOP_SLOW_POLL_COUNT = 48
private const val RECORDING_STOP_SLOW_POLL_MS = 5_000L

private const val TAG = "BrateNiaVM"

/**
 * The application is internal so that the extension functions in this package can reach its
 * cacheDir.
 */
class BrateNiaViewModel(internal val application: Application) : AndroidViewModel(application) {
    /**
     * Internal so that the clearAllAudio and deleteSegment extensions can call it.
     */
    internal val repository = SleepRepository(application)
    private val updateManager = AppUpdateManager(application)
    private var mediaPlayer: MediaPlayer? = null
    private var playbackJob: Job? = null
    private var recordingStartWatchdogJob: Job? = null
    /**
     * Report cache of records plus segments and points keyed by record id. refresh reuses it only
     * when cacheValid is true and cachedRecords is non-null, and updateReportCacheFromMemory
     * rewrites all four together.
     */
    private var cachedRecords: List<SleepRecord>? = null
    private var cachedSegmentsByRecordId: Map<String, List<AudioSegment>>? = null
    private var cachedPointsByRecordId: Map<String, List<SleepDataPoint>>? = null
    private var cacheValid: Boolean = false
    /**
     * Only same-module code can replace the state. Every change is a copy, so Compose sees a new
     * value.
     */
    var uiState by mutableStateOf(SleepUiState())
        internal set

    init {
        // The endpoint flag is set before the first refresh so that the update section knows
        // whether checking can work.
        uiState = uiState.copy(updateState = uiState.updateState.copy(endpointConfigured = updateManager.endpointConfigured))
        refresh()
    }

    /**
     * By default the import runs only while the Sleep tab is shown. Pollers pass false so that no
     * import runs and the cached data is reused.
     */
    fun refresh(importIncomplete: Boolean = uiState.selectedTab == MainTab.Sleep) {
        // The cache is dropped before the import so that the reads below see any records it adds.
        if (importIncomplete) invalidateCache()
        if (importIncomplete && importRecoverableRecordings()) {
            invalidateCache()
        }
        val activeId = repository.getActiveRecordingId()
        val activeStart = repository.getActiveRecordingStart()
        // If the previous state had a start time and the repository now has none, the service
        // finished after the last refresh. The new record must then come from storage, not from
        // the cache.
        val recordingJustFinished = uiState.activeRecordingStart != null && activeStart == null
        if (recordingJustFinished) {
            invalidateCache()
            Log.i(TAG, "Active recording finished; invalidating report cache previousStart=${uiState.activeRecordingStart}")
        }
        // The repository notice is consumed once. If none is queued, the notice already on screen
        // stays.
        val notice = repository.consumeRecordingNotice() ?: uiState.recordingNotice
        val records: List<SleepRecord>
        val segmentsByRecordId: Map<String, List<AudioSegment>>
        val pointsByRecordId: Map<String, List<SleepDataPoint>>
        val cachedRecords = cachedRecords
        // On a cache hit storage is not touched, and a missing segment or point map falls back to
        // empty.
        if (cacheValid && cachedRecords != null) {
            records = cachedRecords
            segmentsByRecordId = cachedSegmentsByRecordId ?: emptyMap()
            pointsByRecordId = cachedPointsByRecordId ?: emptyMap()
        } else {
            // On a cache miss there is one getSegments call and one getPoints call per record, so
            // the cost grows with the number of records.
            records = repository.getRecords()
            segmentsByRecordId = records.associate { it.id to repository.getSegments(it.id) }
            pointsByRecordId = records.associate { it.id to repository.getPoints(it.id) }
            this.cachedRecords = records
            cachedSegmentsByRecordId = segmentsByRecordId
            cachedPointsByRecordId = pointsByRecordId
            cacheValid = true
        }
        val summaries = aggregateByDate(records, segmentsByRecordId, pointsByRecordId)
        val latestDateKey = latestDateKey(records)
        // Right after a recording finishes, the latest day is selected so that its report shows.
        // Otherwise the user's choice wins, then the latest day, then today.
        val selectedDateKey = when {
            recordingJustFinished && latestDateKey != null -> latestDateKey
            else -> uiState.selectedDateKey ?: latestDateKey ?: todayKey()
        }
        if (recordingJustFinished) {
            Log.i(TAG, "Report refreshed after recording finish latestDate=$latestDateKey selectedDate=$selectedDateKey records=${records.size}")
        }
        // The month already on screen is kept. It follows the selected date only when no month is
        // set.
        val monthMillis = uiState.visibleMonthMillis ?: monthStartMillis(selectedDateKey)
        val selectedSummary = summaries[selectedDateKey]
        // The selected record is dropped unless it belongs to the selected day's summary, for
        // example after a date change or a deletion.
        val selectedRecordId = uiState.selectedRecordId.takeIf { id -> selectedSummary?.records?.any { it.id == id } == true }
        // While the repository has no start but a start is pending, the optimistic time keeps the
        // recording view showing.
        val pendingStart = pendingRecordingStart(activeStart, notice)
        // isRecordingStarting stays true only while a pending start is held. isRecordingStopping
        // is cleared once no stored start remains.
        uiState = uiState.copy(
            records = records,
            settings = repository.getSettings(),
            audioStorageStatus = repository.getAudioStorageStatus(),
            activeRecordingId = activeId,
            activeRecordingStart = activeStart ?: pendingStart,
            activePoints = repository.getActivePoints(),
            activeSegments = repository.getActiveSegments(),
            activeStats = repository.getActiveStats(),
            recordingNotice = notice,
            isRecordingStarting = activeStart == null && pendingStart != null,
            isRecordingStopping = activeStart != null && uiState.isRecordingStopping,
            selectedDateKey = selectedDateKey,
            visibleMonthMillis = monthMillis,
            daySummaries = summaries,
            selectedDaySummary = selectedSummary,
            selectedRecordId = selectedRecordId,
            recentDays = recentSevenDays(System.currentTimeMillis(), summaries),
            monthDays = monthDays(monthMillis, summaries),
        )
    }

    /**
     * A stored active id with no live service means the recording was interrupted, so it is
     * recovered by force. While a start is pending the service
     * may simply not be up yet, so only incomplete recordings are imported. Returns whether
     * anything changed.
     */
    private fun importRecoverableRecordings(): Boolean {
        val activeId = repository.getActiveRecordingId()
        val hasLiveService = SleepRecordingService.isServiceBusy(activeId)
        return if (activeId != null && !hasLiveService && !uiState.isRecordingStarting) {
            repository.recoverInterruptedRecording(force = true)
        } else {
            repository.importIncompleteRecordings()
        }
    }

    /**
     * A lighter refresh for the live recording view: it updates only the active fields, the notice
     * and the settings. Records, summaries and the cache are left as they are.
     */
    fun refreshActiveRecording() {
        val notice = repository.consumeRecordingNotice() ?: uiState.recordingNotice
        val activeStart = repository.getActiveRecordingStart()
        val pendingStart = pendingRecordingStart(activeStart, notice)
        uiState = uiState.copy(
            activeRecordingId = repository.getActiveRecordingId(),
            activeRecordingStart = activeStart ?: pendingStart,
            activePoints = repository.getActivePoints(),
            activeSegments = repository.getActiveSegments(),
            activeStats = repository.getActiveStats(),
            recordingNotice = notice,
            settings = repository.getSettings(),
            isRecordingStarting = activeStart == null && pendingStart != null,
            isRecordingStopping = activeStart != null && uiState.isRecordingStopping,
        )
    }

    // Keeps the optimistic start time for up to 10 s while the service is still starting.
    private fun pendingRecordingStart(activeStart: Long?, notice: String?): Long? {
        // A stored start, a queued notice or a cleared starting flag each end the pending window.
        if (activeStart != null || notice != null || !uiState.isRecordingStarting) return null
        val start = uiState.activeRecordingStart ?: return null
        // Example: a start at t=1000 checked at t=9000 gives 8000 < 10000, so it is kept. At
        // t=11500 it is dropped, so isRecordingStarting turns false.
        return if (System.currentTimeMillis() - start < RECORDING_START_TIMEOUT_MS) start else null
    }

    /**
     * All four fields are cleared together so that refresh never reuses partial data.
     */
    private fun invalidateCache() {
        cachedRecords = null
        cachedSegmentsByRecordId = null
        cachedPointsByRecordId = null
        cacheValid = false
    }

    /**
     * Shows the recording screen at once, before the service reports a start, and wipes the live
     * data of the previous session.
     */
    fun markRecordingStarting(startTime: Long = System.currentTimeMillis()) {
        uiState = uiState.copy(
            activeRecordingStart = startTime,
            activePoints = emptyList(),
            activeSegments = emptyList(),
            activeStats = ActiveRecordingStats.EMPTY,
            isRecordingStarting = true,
            isRecordingStopping = false,
        )
        // The earlier watchdog is cancelled so that a repeated tap's old timer cannot fail this
        // start.
        recordingStartWatchdogJob?.cancel()
        recordingStartWatchdogJob = viewModelScope.launch {
            delay(RECORDING_START_TIMEOUT_MS)
            // Fails the start only if it is still starting and no start time was stored, so a
            // start the service recorded in time is left alone.
            if (uiState.isRecordingStarting && repository.getActiveRecordingStart() == null) {
                markRecordingStartFailed("录音服务启动超时，请确认麦克风权限和系统录音状态后重试。")
            }
        }
    }

    /**
     * Cancels the watchdog so it cannot fire again, then resets every live-recording field and
     * shows the message.
     */
    fun markRecordingStartFailed(message: String) {
        recordingStartWatchdogJob?.cancel()
        recordingStartWatchdogJob = null
        uiState = uiState.copy(
            activeRecordingId = null,
            activeRecordingStart = null,
            activePoints = emptyList(),
            activeSegments = emptyList(),
            activeStats = ActiveRecordingStats.EMPTY,
            recordingNotice = message,
            isRecordingStarting = false,
            isRecordingStopping = false,
        )
    }

    /**
     * Cancels the start watchdog, then polls refresh until the stored start time is gone or the
     * attempts run out.
     */
    fun markRecordingStopping() {
        recordingStartWatchdogJob?.cancel()
        recordingStartWatchdogJob = null
        uiState = uiState.copy(
            isRecordingStopping = true,
        )
        viewModelScope.launch {
            var longStopNoticeShown = false
            // Attempts 0–19 wait 1 s each and attempts 20–67 wait 5 s each. The loop returns early
            // once activeRecordingStart is null.
            repeat(RECORDING_STOP_FAST_POLL_COUNT + RECORDING_STOP_SLOW_POLL_COUNT) { attempt ->
                val delayMs = if (attempt < RECORDING_STOP_FAST_POLL_COUNT) RECORDING_STOP_FAST_POLL_MS else RECORDING_STOP_SLOW_POLL_MS
                delay(delayMs)
                // Passing importIncomplete=false keeps the import and the forced recovery from
                // running while the service may still be writing.
                refresh(importIncomplete = false)
                if (uiState.activeRecordingStart == null) {
                    Log.i(TAG, "Recording stop observed complete attempt=$attempt selectedDate=${uiState.selectedDateKey} records=${uiState.records.size}")
                    return@launch
                }
                // After the 20th fast poll, about 20 s in, a notice is shown once saying that
                // saving continues.
                if (!longStopNoticeShown && attempt + 1 == RECORDING_STOP_FAST_POLL_COUNT) {
                    longStopNoticeShown = true
                    Log.w(TAG, "Recording stop is still finalizing after 20s")
                    uiState = uiState.copy(
                        recordingNotice = "结束记录仍在保存中，完成后会自动刷新报告。",
                    )
                }
            }
            // All 68 polls are spent. The stopping flag is cleared and a notice is shown, although
            // activeRecordingStart may still be set.
            Log.w(TAG, "Recording stop monitor timed out activeId=${uiState.activeRecordingId}")
            uiState = uiState.copy(
                recordingNotice = "结束记录仍在后台处理；进入报告页会自动刷新已完成的记录。",
                isRecordingStopping = false,
            )
        }
    }

    fun dismissRecordingNotice() {
        uiState = uiState.copy(recordingNotice = null)
    }

    /**
     * Playback stops when the user leaves the Sleep tab. Entering the Sleep tab also imports
     * recoverable recordings.
     */
    fun selectTab(tab: MainTab) {
        if (tab != MainTab.Sleep) stopPlayback()
        uiState = uiState.copy(selectedTab = tab)
        refresh(importIncomplete = tab == MainTab.Sleep)
    }

    fun selectSleepViewMode(mode: SleepViewMode) {
        uiState = uiState.copy(sleepViewMode = mode)
    }

    /**
     * The summary is taken from the current map for an immediate view. The refresh that follows
     * recomputes it and moves the month grid to the chosen date.
     */
    fun selectDate(dateKey: String) {
        stopPlayback()
        uiState = uiState.copy(
            selectedDateKey = dateKey,
            visibleMonthMillis = monthStartMillis(dateKey),
            selectedDaySummary = uiState.daySummaries[dateKey],
            selectedRecordId = null,
            segmentFilter = null,
        )
        refresh()
    }

    /**
     * refresh checks the id and sets it to null if the record is not on the selected day.
     */
    fun selectRecord(recordId: String?) {
        uiState = uiState.copy(selectedRecordId = recordId)
        refresh()
    }

    /**
     * With no visible month yet, the current time is used as the base.
     */
    fun showPreviousMonth() {
        val current = uiState.visibleMonthMillis ?: System.currentTimeMillis()
        uiState = uiState.copy(visibleMonthMillis = addMonths(current, -1))
        refresh()
    }

    fun showNextMonth() {
        val current = uiState.visibleMonthMillis ?: System.currentTimeMillis()
        uiState = uiState.copy(visibleMonthMillis = addMonths(current, 1))
        refresh()
    }

    /**
     * Always returns to the Record tab. The default argument of refresh is then false, because
     * selectedTab is no longer Sleep, so no import runs.
     */
    fun goBack() {
        stopPlayback()
        if (uiState.selectedTab != MainTab.Record) {
            uiState = uiState.copy(selectedTab = MainTab.Record)
        }
        refresh()
    }

    fun updateSystemCheckState(systemCheckState: SystemCheckState) {
        uiState = uiState.copy(systemCheckState = systemCheckState)
    }

    /**
     * Each setter writes to the repository and then refreshes, so uiState.settings shows the
     * stored value.
     */
    fun setKeepRawAudio(enabled: Boolean) {
        repository.setKeepRawAudio(enabled)
        refresh()
    }

    fun setStorageLimitMb(limitMb: Int) {
        repository.setStorageLimitMb(limitMb)
        refresh()
    }

    fun setStorageStrategy(strategy: StorageStrategy) {
        repository.setStorageStrategy(strategy)
        refresh()
    }

    fun setRecognitionSensitivity(sensitivity: RecognitionSensitivity) {
        repository.setRecognitionSensitivity(sensitivity)
        refresh()
    }

    fun setThemeMode(themeMode: AppThemeMode) {
        repository.setThemeMode(themeMode)
        refresh()
    }

    /**
     * Refreshes to pick up the new storage status, then returns the repository's result to the
     * caller.
     */
    fun prepareStorageForRecording(): StoragePreparationResult {
        val result = repository.prepareStorageForRecording()
        refresh()
        return result
    }

    fun checkForUpdates() {
        // The call is ignored while a check or a download is running, so at most one update
        // operation is in flight.
        if (uiState.updateState.checking || uiState.updateState.downloading) return
        uiState = uiState.copy(
            updateState = uiState.updateState.copy(
                endpointConfigured = updateManager.endpointConfigured,
                checking = true,
                errorMessage = null,
                message = null,
            )
        )
        viewModelScope.launch {
            // Every outcome clears checking. Only UpdateAvailable keeps latestInfo, and
            // downloadUpdate needs it.
            val nextUpdateState = when (val result = updateManager.checkForUpdate()) {
                UpdateCheckResult.NotConfigured -> uiState.updateState.copy(
                    checking = false,
                    latestInfo = null,
                    downloadedApkPath = null,
                    errorMessage = "当前构建未配置更新地址",
                )
                is UpdateCheckResult.NoUpdate -> uiState.updateState.copy(
                    checking = false,
                    latestInfo = null,
                    downloadedApkPath = null,
                    message = "当前已是最新版本",
                )
                is UpdateCheckResult.UpdateAvailable -> uiState.updateState.copy(
                    checking = false,
                    latestInfo = result.info,
                    downloadedApkPath = null,
                    message = "发现新版本 ${result.info.versionName}",
                )
                is UpdateCheckResult.Failed -> uiState.updateState.copy(
                    checking = false,
                    latestInfo = null,
                    downloadedApkPath = null,
                    errorMessage = result.message,
                )
            }
            // The copy is built from uiState as it stands after the suspending call, so changes
            // made in the meantime are kept.
            uiState = uiState.copy(updateState = nextUpdateState)
        }
    }

    fun downloadUpdate() {
        // Needs a previous successful check. Without latestInfo nothing happens.
        val info = uiState.updateState.latestInfo ?: return
        if (uiState.updateState.checking || uiState.updateState.downloading) return
        uiState = uiState.copy(
            updateState = uiState.updateState.copy(
                downloading = true,
                downloadedApkPath = null,
                errorMessage = null,
                message = null,
            )
        )
        viewModelScope.launch {
            // On success the absolute APK path goes into downloadedApkPath. On failure that path
            // is cleared and the message is shown.
            val nextUpdateState = when (val result = updateManager.downloadUpdate(info)) {
                is UpdateDownloadResult.Success -> uiState.updateState.copy(
                    downloading = false,
                    downloadedApkPath = result.apkFile.absolutePath,
                    message = "更新包下载完成",
                )
                is UpdateDownloadResult.Failed -> uiState.updateState.copy(
                    downloading = false,
                    downloadedApkPath = null,
                    errorMessage = result.message,
                )
            }
            uiState = uiState.copy(updateState = nextUpdateState)
        }
    }

    fun dismissUpdateMessage() {
        uiState = uiState.copy(updateState = uiState.updateState.copy(message = null, errorMessage = null))
    }

    /**
     * If this record's raw audio is playing, playback stops before its file is deleted.
     */
    fun deleteAudio(recordId: String) {
        if (uiState.playingRawRecordId == recordId) stopPlayback()
        val record = uiState.records.firstOrNull { it.id == recordId }
        // The path detached by the repository wins, and the in-memory record's path is the
        // fallback.
        val audioPath = repository.detachAudio(recordId) ?: record?.audioPath
        // The UI updates at once. The files are removed on IO afterwards, and the storage status
        // is then published on Main.
        applyAudioDeletedOptimistic(recordId)
        viewModelScope.launch(Dispatchers.IO) {
            // Also removes the WAV copy that prepareRawAudioForPlayback built for this record.
            rawPlaybackCache(recordId).delete()
            audioPath?.let { repository.deleteAudioFile(it) }
            val status = repository.getAudioStorageStatus()
            withContext(Dispatchers.Main) {
                uiState = uiState.copy(audioStorageStatus = status)
            }
        }
    }

    fun deleteSegment(recordId: String, segmentId: String) {
        if (uiState.playingSegmentId == segmentId) stopPlayback()
        // The path is looked up in the cached segments first, then in the selected day's summary
        // for when the cache has been invalidated.
        val path = cachedSegmentsByRecordId?.get(recordId)?.firstOrNull { it.id == segmentId }?.path
            ?: uiState.selectedDaySummary?.segments?.firstOrNull { it.recordId == recordId && it.id == segmentId }?.path
        // The path detached by the repository wins over the looked-up one.
        val detachedPath = repository.detachSegment(recordId, segmentId) ?: path
        applySegmentDeletedOptimistic(recordId, segmentId)
        viewModelScope.launch(Dispatchers.IO) {
            // The String? argument resolves to the suspend extension deleteSegment, not to this
            // method.
            deleteSegment(detachedPath)
        }
    }

    /**
     * Rebuilds the summaries from memory with this record marked as audio-deleted, without reading
     * storage.
     */
    private fun applyAudioDeletedOptimistic(recordId: String) {
        val records = (cachedRecords ?: uiState.records).map { record ->
            if (record.id == recordId) AudioFilePolicy.markAudioDeleted(record) else record
        }
        // With an empty cache, the segment and point maps are rebuilt from the current day
        // summaries.
        val segmentsByRecordId = cachedSegmentsByRecordId ?: summariesSegmentsByRecordId()
        val pointsByRecordId = cachedPointsByRecordId ?: summariesPointsByRecordId()
        updateReportCacheFromMemory(records, segmentsByRecordId, pointsByRecordId)
    }

    private fun applySegmentDeletedOptimistic(recordId: String, segmentId: String) {
        val records = (cachedRecords ?: uiState.records).map { record ->
            if (record.id == recordId) {
                /**
                 * The segment count drops by one but never below zero, so 0 stays 0.
                 */
                record.copy(segmentCount = (record.segmentCount - 1).coerceAtLeast(0))
            } else {
                record
            }
        }
        val segmentsByRecordId = (cachedSegmentsByRecordId ?: summariesSegmentsByRecordId()).toMutableMap()
        // Removes the segment by id. A record with no entry gets an empty list.
        segmentsByRecordId[recordId] = segmentsByRecordId[recordId].orEmpty().filterNot { it.id == segmentId }
        val pointsByRecordId = cachedPointsByRecordId ?: summariesPointsByRecordId()
        updateReportCacheFromMemory(records, segmentsByRecordId, pointsByRecordId)
    }

    /**
     * Groups the segments of all summaries by their record id.
     */
    private fun summariesSegmentsByRecordId(): Map<String, List<AudioSegment>> =
        uiState.daySummaries.values
            .flatMap { it.segments }
            .groupBy { it.recordId }

    /**
     * Gives each record the summary points whose timestamps fall between its start and its end. An
     * end before the start is raised to the start, so such a record only gets points at exactly
     * its start time.
     */
    private fun summariesPointsByRecordId(): Map<String, List<SleepDataPoint>> =
        uiState.daySummaries.values
            .flatMap { summary ->
                summary.records.map { record ->
                    val end = record.endTime.coerceAtLeast(record.startTime)
                    record.id to summary.points.filter { it.timestamp in record.startTime..end }
                }
            }
            .toMap()

    /**
     * Sorts the records newest first, aggregates them and stores the inputs as a valid cache, so
     * the next refresh uses them instead of reading storage.
     */
    private fun updateReportCacheFromMemory(
        records: List<SleepRecord>,
        segmentsByRecordId: Map<String, List<AudioSegment>>,
        pointsByRecordId: Map<String, List<SleepDataPoint>>,
    ) {
        val orderedRecords = records.sortedByDescending { it.startTime }
        val summaries = aggregateByDate(orderedRecords, segmentsByRecordId, pointsByRecordId)
        // Unlike refresh, there is no fallback to today here: with no records and no selection the
        // selected summary is null.
        val selectedDateKey = uiState.selectedDateKey ?: latestDateKey(orderedRecords)
        val selectedSummary = selectedDateKey?.let { summaries[it] }
        val selectedRecordId = uiState.selectedRecordId.takeIf { id -> selectedSummary?.records?.any { it.id == id } == true }
        cachedRecords = orderedRecords
        cachedSegmentsByRecordId = segmentsByRecordId
        cachedPointsByRecordId = pointsByRecordId
        cacheValid = true
        // When no month is visible, the month grid falls back to the current time.
        uiState = uiState.copy(
            records = orderedRecords,
            daySummaries = summaries,
            selectedDaySummary = selectedSummary,
            selectedRecordId = selectedRecordId,
            recentDays = recentSevenDays(System.currentTimeMillis(), summaries),
            monthDays = monthDays(uiState.visibleMonthMillis ?: System.currentTimeMillis(), summaries),
        )
    }

    /**
     * Clears the stored raw audio and then forces a full reload from storage.
     */
    fun clearRawAudio() {
        repository.clearRawAudio()
        invalidateCache()
        refresh()
    }

    fun clearAllAudio() {
        // Refused while a recording is starting, active or stopping.
        if (uiState.activeRecordingStart != null || uiState.isRecordingStarting || uiState.isRecordingStopping) return
        stopPlayback()
        val audioPaths = repository.detachAllAudio()
        // Every record is marked audio-free and every segment list is emptied. The points are
        // kept.
        val records = (cachedRecords ?: uiState.records).map { AudioFilePolicy.markAllAudioDeleted(it) }
        val segmentsByRecordId = records.associate { it.id to emptyList<AudioSegment>() }
        val pointsByRecordId = cachedPointsByRecordId ?: summariesPointsByRecordId()
        updateReportCacheFromMemory(records, segmentsByRecordId, pointsByRecordId)
        viewModelScope.launch(Dispatchers.IO) {
            // The List<String> argument resolves to the suspend extension clearAllAudio.
            clearAllAudio(audioPaths)
        }
    }

    fun setSegmentFilter(type: AudioEventType?) {
        uiState = uiState.copy(segmentFilter = type)
    }

    fun togglePlayback(segment: AudioSegment) {
        // Tapping the segment that is playing stops it. Any other segment replaces the current
        // playback.
        if (uiState.playingSegmentId == segment.id) {
            stopPlayback()
            return
        }
        startPlayback(
            dataSource = segment.path,
            playingSegmentId = segment.id,
            playingRawRecordId = null,
        )
    }

    fun toggleRawAudioPlayback(record: SleepRecord) {
        if (uiState.playingRawRecordId == record.id) {
            stopPlayback()
            return
        }
        // With no playable source (no path, a missing file or a failed conversion) nothing starts.
        val playbackSource = prepareRawAudioForPlayback(record) ?: return
        startPlayback(
            dataSource = playbackSource,
            playingSegmentId = null,
            playingRawRecordId = record.id,
        )
    }

    fun seekPlayback(progress: Float) {
        val player = mediaPlayer ?: return
        // The duration is at least 1 ms, so the maths still works when no duration is known.
        // Example: progress 0.25 of 120000 ms seeks to 30000 ms.
        val durationMs = player.duration.coerceAtLeast(1)
        val targetMs = (progress.coerceIn(0f, 1f) * durationMs).toInt()
        // Errors from seekTo are ignored, and the UI still moves to the requested spot.
        runCatching { player.seekTo(targetMs) }
        uiState = uiState.copy(
            playbackProgress = progress.coerceIn(0f, 1f),
            playbackPositionMs = targetMs.toLong(),
            playbackDurationMs = durationMs.toLong(),
        )
    }

    /**
     * The progress job is cancelled before the player is released, so the job cannot read a
     * released player.
     */
    private fun stopPlayback() {
        playbackJob?.cancel()
        playbackJob = null
        mediaPlayer?.release()
        mediaPlayer = null
        uiState = uiState.copy(
            playingSegmentId = null,
            playingRawRecordId = null,
            playbackProgress = 0f,
            playbackPositionMs = 0,
            playbackDurationMs = 0,
        )
    }

    private fun startPlayback(
        dataSource: String,
        playingSegmentId: String?,
        playingRawRecordId: String?,
    ) {
        // Stops any earlier playback so that only one player is in use.
        stopPlayback()
        val player = runCatching {
            MediaPlayer().apply {
                setDataSource(dataSource)
                // Completion and error both stop playback. Returning true marks the error as
                // handled.
                setOnCompletionListener { stopPlayback() }
                setOnErrorListener { _, _, _ ->
                    stopPlayback()
                    true
                }
                // prepare is synchronous and blocks the calling thread until the source is ready.
                prepare()
                start()
            }
        }.getOrNull() ?: run {
            stopPlayback()
            return
        }
        mediaPlayer = player
        val durationMs = player.duration.coerceAtLeast(1)
        uiState = uiState.copy(
            playingSegmentId = playingSegmentId,
            playingRawRecordId = playingRawRecordId,
            playbackProgress = 0f,
            playbackPositionMs = 0,
            playbackDurationMs = durationMs.toLong(),
        )
        playbackJob = viewModelScope.launch {
            // Runs while the same item is still marked as playing. stopPlayback clears the ids and
            // ends the loop. Example: 45000 of 180000 ms gives a progress of 0.25.
            while (uiState.playingSegmentId == playingSegmentId && uiState.playingRawRecordId == playingRawRecordId) {
                val currentPlayer = mediaPlayer ?: return@launch
                val currentMs = runCatching { currentPlayer.currentPosition }.getOrDefault(0)
                val currentDurationMs = runCatching { currentPlayer.duration }.getOrDefault(durationMs).coerceAtLeast(1)
                uiState = uiState.copy(
                    playbackProgress = (currentMs.toFloat() / currentDurationMs).coerceIn(0f, 1f),
                    playbackPositionMs = currentMs.toLong(),
                    playbackDurationMs = currentDurationMs.toLong(),
                )
                // The progress is updated every 200 ms.
                delay(200L)
            }
        }
    }

    /**
     * Files with a known container extension play directly. Anything else is treated as raw mono
     * 16-bit PCM and wrapped in a cached WAV file.
     */
    private fun prepareRawAudioForPlayback(record: SleepRecord): String? {
        val sourcePath = record.audioPath ?: return null
        val sourceFile = File(sourcePath)
        if (!sourceFile.exists()) return null
        if (isPlayableAudioFile(sourceFile)) return sourceFile.absolutePath

        val cacheFile = rawPlaybackCache(record.id)
        // The cache is rebuilt when it is missing, older than the source, or no larger than 44
        // bytes, the size of a WAV header with no samples.
        val needsRebuild = !cacheFile.exists() ||
            cacheFile.lastModified() < sourceFile.lastModified() ||
            cacheFile.length() <= 44L
        if (needsRebuild) {
            val wrapped = runCatching { WavAudioWriter.wrapMono16BitPcm(cacheFile, sourceFile) }
            // If wrapping fails, null is returned and no playback starts.
            if (wrapped.isFailure) return null
        }
        return cacheFile.absolutePath
    }

    private fun rawPlaybackCache(recordId: String): File {
        // Any character other than a letter, a digit, an underscore or a hyphen becomes an
        // underscore. For example, a/b.c maps to a_b_c.wav, which keeps the file inside
        // raw_playback.
        val safeId = recordId.replace(Regex("[^A-Za-z0-9_\\-]"), "_")
        return File(getApplication<Application>().cacheDir, "raw_playback/$safeId.wav")
    }

    /**
     * The check uses only the file extension. The file contents are not examined.
     */
    private fun isPlayableAudioFile(file: File): Boolean =
        file.extension.equals("wav", ignoreCase = true) ||
            file.extension.equals("m4a", ignoreCase = true) ||
            file.extension.equals("mp4", ignoreCase = true) ||
            file.extension.equals("aac", ignoreCase = true)

    /**
     * Releases the player and its progress job when the ViewModel is cleared.
     */
    override fun onCleared() {
        stopPlayback()
        super.onCleared()
    }
}
