/*
 * Persists sleep settings, record summaries, per-record sample points and audio segment indexes in
 * one SharedPreferences file, and manages the audio files those indexes point to. Records are
 * stored as one JSON array, and points and segments are stored under keys built from each record
 * id. Because of that layout, every change decodes the whole array, edits it and re-encodes it.
 * Construction runs a one-time legacy migration and then a pass that drops audio-only duplicate
 * records. Storage methods merge indexed files with unindexed files found on disk to measure usage
 * and, before recording, delete the oldest files first. The active-recording keys hold a snapshot
 * of the session in progress, while a lazily created recovery manager keeps a separate journal
 * that several methods forward to.
 */
package com.bratenia.data

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.IOException
import org.json.JSONException

/**
 * Every write ends with apply(), so the new values are visible to the next read from these
 * preferences at once and reach disk asynchronously.
 */
class SleepRepository(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Lazy creation means the manager is built only when a recovery method first runs, and it is
     * handed this repository so it can call back into it.
     */
    private val recoveryManager by lazy { RecordingRecoveryManager(appContext, this) }
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Migration runs before sanitizing, so legacy records merged in are also checked for
     * audio-only duplicates in the same construction.
     */
    init {
        migrateLegacyRecords()
        rewriteSanitizedRecords()
    }

    // 读取持久化用户偏好，非法枚举值回退默认值。
    fun getSettings(): SleepSettings {
        // Stored values are clamped or validated on every read, so a stored limit of 5000 MB comes
        // back as 2048 and a stored threshold of 80 comes back as 50.
        return SleepSettings(
            keepRawAudio = prefs.getBoolean(KEY_KEEP_RAW_AUDIO, false),
            storageLimitMb = prefs.getInt(KEY_STORAGE_LIMIT_MB, 500).coerceIn(100, 2048),
            storageStrategy = runCatching {
                // valueOf throws for a name matching no constant, and runCatching turns that into
                // the default strategy instead of failing the whole settings read.
                StorageStrategy.valueOf(prefs.getString(KEY_STORAGE_STRATEGY, StorageStrategy.REQUIRE_CLEANUP.name).orEmpty())
            }.getOrDefault(StorageStrategy.REQUIRE_CLEANUP),
            lowStorageThresholdPercent = prefs.getInt(KEY_LOW_STORAGE_THRESHOLD_PERCENT, 20).coerceIn(5, 50),
            recognitionSensitivity = runCatching {
                RecognitionSensitivity.valueOf(prefs.getString(KEY_RECOGNITION_SENSITIVITY, RecognitionSensitivity.MEDIUM.name).orEmpty())
            }.getOrDefault(RecognitionSensitivity.MEDIUM),
            themeMode = runCatching {
                AppThemeMode.valueOf(prefs.getString(KEY_THEME_MODE, AppThemeMode.SYSTEM.name).orEmpty())
            }.getOrDefault(AppThemeMode.SYSTEM)
        )
    }

    // 写入是否保留原始音频的设置。
    fun setKeepRawAudio(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_KEEP_RAW_AUDIO, enabled).apply()
    }

    /**
     * Clamped to the same 100..2048 range that getSettings applies, so a request for 50 is stored
     * as 100.
     */
    fun setStorageLimitMb(limitMb: Int) {
        prefs.edit().putInt(KEY_STORAGE_LIMIT_MB, limitMb.coerceIn(100, 2048)).apply()
    }

    /**
     * Enums are stored by constant name, which getSettings maps back through valueOf.
     */
    fun setStorageStrategy(strategy: StorageStrategy) {
        prefs.edit().putString(KEY_STORAGE_STRATEGY, strategy.name).apply()
    }

    fun setRecognitionSensitivity(sensitivity: RecognitionSensitivity) {
        prefs.edit().putString(KEY_RECOGNITION_SENSITIVITY, sensitivity.name).apply()
    }

    fun setThemeMode(themeMode: AppThemeMode) {
        prefs.edit().putString(KEY_THEME_MODE, themeMode.name).apply()
    }

    // 返回按开始时间倒序排列的睡眠记录摘要。
    fun getRecords(): List<SleepRecord> {
        val raw = prefs.getString(KEY_RECORDS_V2, "[]").orEmpty()
        // Records are re-sorted on each read, so callers see newest first even if the stored array
        // is in another order.
        return SleepJsonCodec.decodeRecords(raw).sortedByDescending { it.startTime }
    }

    // 按 id 查询单条记录；不存在时返回 null。
    fun getRecord(recordId: String): SleepRecord? = getRecords().firstOrNull { it.id == recordId }

    // 读取指定会话的历史体动/环境采样点。
    fun getPoints(recordId: String): List<SleepDataPoint> {
        val raw = prefs.getString(pointsKey(recordId), "[]").orEmpty()
        return SleepJsonCodec.decodePoints(raw)
    }

    // 读取指定会话登记的音频文件段。
    fun getSegments(recordId: String): List<AudioSegment> {
        val raw = prefs.getString(segmentsKey(recordId), "[]").orEmpty()
        // Sorting on read gives callers start-time order regardless of how the stored array is
        // ordered.
        return SleepJsonCodec.decodeSegments(raw).sortedBy { it.startTime }
    }

    // 保存记录、采样点和分段索引；会话 id 相同则整体覆盖。
    fun saveRecord(record: SleepRecord, points: List<SleepDataPoint>, segments: List<AudioSegment> = emptyList()) {
        // Any stored record with the same id is dropped first, and segmentCount is taken from the
        // segments argument, so the summary count always equals the size of the index written
        // below.
        val updated = getRecords()
            .filterNot { it.id == record.id }
            .plus(record.copy(segmentCount = segments.size))
        // The summary list, points and segment index go into one editor, so all three keys change
        // in a single apply.
        prefs.edit()
            .putString(KEY_RECORDS_V2, SleepJsonCodec.encodeRecords(updated.sortedByDescending { it.startTime }))
            .putString(pointsKey(record.id), SleepJsonCodec.encodePoints(points))
            .putString(segmentsKey(record.id), SleepJsonCodec.encodeSegments(segments.sortedBy { it.startTime }))
            .apply()
    }

    // 删除单个音频段及其索引，同时同步源记录的 segmentCount。
    fun deleteSegment(recordId: String, segmentId: String): Boolean {
        // Returns false both when the segment is not indexed and when the file delete fails; in
        // the second case the index entry has already been removed.
        val path = detachSegment(recordId, segmentId) ?: return false
        return deleteAudioFile(path)
    }

    // 删除主音频文件，并将源记录标记为音频已删除。
    fun deleteAudio(recordId: String): Boolean {
        // Same order as deleteSegment: the record is updated first, then the file deletion result
        // is returned.
        val audioPath = detachAudio(recordId) ?: return false
        return deleteAudioFile(audioPath)
    }

    // 只移除主音频索引并返回原路径，不删除文件。
    fun detachAudio(recordId: String): String? {
        // Returns null and changes nothing when the record is missing or has no audio path;
        // otherwise the record returned by AudioFilePolicy.markAudioDeleted replaces the stored
        // one.
        val record = getRecord(recordId) ?: return null
        val path = record.audioPath ?: return null
        updateRecord(AudioFilePolicy.markAudioDeleted(record))
        return path
    }

    // 只从索引移出单个音频段并返回其路径，不删除文件。
    fun detachSegment(recordId: String, segmentId: String): String? {
        val segments = getSegments(recordId)
        val target = segments.firstOrNull { it.id == segmentId } ?: return null
        // The remaining list keeps the start-time order it had from getSegments, and its size
        // becomes the record's segmentCount, so removing one of three segments leaves 2.
        val updated = segments.filterNot { it.id == segmentId }
        prefs.edit().putString(segmentsKey(recordId), SleepJsonCodec.encodeSegments(updated)).apply()
        getRecord(recordId)?.let { updateRecord(it.copy(segmentCount = updated.size)) }
        return target.path
    }

    // 物理删除单个文件，返回是否成功完成。
    fun deleteAudioFile(path: String): Boolean = File(path).delete()

    // 删除所有记录的主音频，以及根目录中未被索引的 .pcm 和压缩音频，返回成功删除数量。
    fun clearRawAudio(): Int {
        val records = getRecords()
        // Indexed paths are collected before any record is changed, so the orphan scan below still
        // excludes every file the records or segment indexes reference.
        val indexedPaths = indexedAudioFilePaths(records)
        var deleted = 0
        // Every record with an audio path is marked deleted whether or not its file delete
        // succeeded; the counter only counts successful deletes.
        val cleared = records.map { record ->
            val path = record.audioPath
            if (path != null) {
                if (File(path).delete()) deleted++
                AudioFilePolicy.markAudioDeleted(record)
            } else {
                record
            }
        }
        // Orphans inside the segments folder and orphan .wav files are left in place; only
        // root-level .pcm, .m4a, .mp4 and .aac files are removed.
        orphanAudioFiles(indexedPaths).filter { it.file.isRawAudioOrCompressedRootFile() }.forEach { orphan ->
            if (orphan.file.delete()) deleted++
        }
        // Only the records key is rewritten here; per-record segment indexes keep their current
        // contents.
        prefs.edit()
            .putString(KEY_RECORDS_V2, SleepJsonCodec.encodeRecords(cleared))
            .apply()
        return deleted
    }

    // 只移除全部音频索引，返回音频目录内受管文件的路径，不删除文件。
    fun detachAllAudio(): List<String> {
        val records = getRecords()
        // The root gets exactly one trailing separator so a sibling folder sharing the prefix does
        // not match, e.g. root /x/Music becomes /x/Music/ and /x/Music2/a.pcm is excluded.
        val root = audioRoot().canonicalFile.path.trimEnd(File.separatorChar) + File.separator
        // A file whose canonical path cannot be resolved is dropped because runCatching yields
        // false.
        val paths = managedAudioFiles()
            .map { it.file }
            .filter { file -> runCatching { file.canonicalFile.path.startsWith(root, ignoreCase = true) }.getOrDefault(false) }
            .map { it.absolutePath }
            .distinct()
        // All records are passed through markAllAudioDeleted, and each record's segment index is
        // set to an empty list in the same editor.
        val cleared = records.map { record -> AudioFilePolicy.markAllAudioDeleted(record) }
        val editor = prefs.edit()
            .putString(KEY_RECORDS_V2, SleepJsonCodec.encodeRecords(cleared.sortedByDescending { it.startTime }))
        records.forEach { record ->
            editor.putString(segmentsKey(record.id), SleepJsonCodec.encodeSegments(emptyList()))
        }
        editor.apply()
        return paths
    }

    // 扫描音频目录、记录的音频字段和分段索引，得到当前音频存储占用。
    fun getAudioStorageStatus(settings: SleepSettings = getSettings()): AudioStorageStatus {
        val root = audioRoot()
        // Files are counted once per absolute path, so a path referenced by both a record and a
        // segment adds its size only once.
        val uniqueFiles = managedAudioFiles().distinctBy { it.file.absolutePath }
        val usedBytes = uniqueFiles.sumOf { it.sizeBytes }
        val totalBytes = root.totalSpace.coerceAtLeast(0L)
        val freeBytes = root.usableSpace.coerceAtLeast(0L)
        // When total space reads as zero the device is reported as 100 percent free rather than
        // dividing by zero.
        val freePercent = if (totalBytes > 0L) freeBytes * 100f / totalBytes else 100f
        // The limit is at least 1 byte, which keeps the percentage division below well defined.
        val limitBytes = settings.storageLimitBytes.coerceAtLeast(1L)
        val remainingBytes = (limitBytes - usedBytes).coerceAtLeast(0L)
        // With a 500 MB limit and 450 MB used, 50 MB remain, giving 10 percent, which is under the
        // default 20 percent threshold, so lowAppBudgetStorage is true.
        val remainingPercent = remainingBytes * 100f / limitBytes
        return AudioStorageStatus(
            usedBytes = usedBytes,
            limitBytes = limitBytes,
            freeBytes = freeBytes,
            totalBytes = totalBytes,
            freePercent = freePercent,
            appBudgetFreeBytes = remainingBytes,
            appBudgetFreePercent = remainingPercent,
            limitExceeded = usedBytes >= limitBytes,
            lowAppBudgetStorage = remainingPercent < settings.lowStorageThresholdPercent,
            criticallyLowDeviceStorage = freeBytes < MIN_DEVICE_FREE_BYTES
        )
    }

    // 录制开始前按空间策略决定是允许、报错还是先自动删除最早音频。
    fun prepareStorageForRecording(): StoragePreparationResult {
        val settings = getSettings()
        var status = getAudioStorageStatus(settings)
        // needsCleanup comes from AudioStorageStatus; when it is false no policy check or deletion
        // runs.
        if (!status.needsCleanup) {
            return StoragePreparationResult(canRecord = true, status = status)
        }
        if (AudioFilePolicy.shouldBlockRecording(settings, status)) {
            return StoragePreparationResult(
                canRecord = false,
                status = status,
                message = "存储空间需要清理后才能再次录制"
            )
        }
        if (!AudioFilePolicy.shouldAutoDelete(settings, status)) {
            return StoragePreparationResult(canRecord = true, status = status)
        }

        // The loop deletes one file per pass and rescans, so index changes made by deleteAudio or
        // deleteSegment are seen next pass; the attempted set means each path is tried once,
        // ending the loop when no untried candidate remains.
        val attempted = linkedSetOf<String>()
        var deleted = 0
        var reclaimedBytes = 0L
        while (status.needsCleanup) {
            val candidate = managedAudioFiles()
                .filterNot { it.file.absolutePath in attempted }
                .minByOrNull { it.timestamp } ?: break
            attempted += candidate.file.absolutePath
            // The size is read before deletion, because the length of a deleted file reads as
            // zero.
            val size = candidate.sizeBytes
            if (deleteManagedAudioFile(candidate)) {
                deleted++
                reclaimedBytes += size
            }
            status = getAudioStorageStatus(settings)
        }
        val allowed = !status.needsCleanup
        // A message is set when files were cleared and recording is allowed, or when cleanup ran
        // out of candidates; recording allowed with nothing deleted gives no message.
        val message = when {
            allowed && deleted > 0 -> "已自动清理最早的音频文件"
            status.needsCleanup -> "可自动清理的音频不足，请手动释放空间"
            else -> null
        }
        return StoragePreparationResult(allowed, deleted, reclaimedBytes, status, message)
    }

    // 初始化进行中会话的快照，并开启该会话的恢复日志。
    @Throws(IOException::class, JSONException::class)
    fun startActiveRecording(recordId: String, startTime: Long) {
        // The snapshot is reset to empty points, segments and stats before the journal starts; if
        // startJournal throws, these keys have already been written.
        prefs.edit()
            .putString(KEY_ACTIVE_RECORDING_ID, recordId)
            .putLong(KEY_ACTIVE_RECORDING_START, startTime)
            .putString(KEY_ACTIVE_POINTS, "[]")
            .putString(KEY_ACTIVE_SEGMENTS, "[]")
            .putString(KEY_ACTIVE_STATS, SleepJsonCodec.encodeActiveStats(ActiveRecordingStats.EMPTY))
            .apply()
        recoveryManager.startJournal(recordId, startTime)
    }

    // 清除进行中会话的快照。
    fun clearActiveRecording() {
        // Only the snapshot keys are removed; the recovery journal is cleared separately through
        // clearRecoveryJournal.
        prefs.edit()
            .remove(KEY_ACTIVE_RECORDING_ID)
            .remove(KEY_ACTIVE_RECORDING_START)
            .remove(KEY_ACTIVE_POINTS)
            .remove(KEY_ACTIVE_SEGMENTS)
            .remove(KEY_ACTIVE_STATS)
            .apply()
    }

    // 保存一条待显示的录音提示。
    fun saveRecordingNotice(message: String) {
        prefs.edit().putString(KEY_RECORDING_NOTICE, message).apply()
    }

    // 取出并清除最近一次录音提示，无提示时返回 null。
    fun consumeRecordingNotice(): String? {
        // The notice is returned once; later calls return null until saveRecordingNotice stores
        // another.
        val message = prefs.getString(KEY_RECORDING_NOTICE, null)
        if (message != null) {
            prefs.edit().remove(KEY_RECORDING_NOTICE).apply()
        }
        return message
    }

    // 返回正在录制的会话 id，没有时返回 null。
    fun getActiveRecordingId(): String? = prefs.getString(KEY_ACTIVE_RECORDING_ID, null)

    // 返回进行中会话的开始时间，缺失时返回 null。
    fun getActiveRecordingStart(): Long? =
        prefs.getLong(KEY_ACTIVE_RECORDING_START, 0L).takeIf { it > 0L }

    // 读取进行中会话已收到的体动与环境采样。
    fun getActivePoints(): List<SleepDataPoint> {
        val raw = prefs.getString(KEY_ACTIVE_POINTS, "[]").orEmpty()
        return SleepJsonCodec.decodePoints(raw)
    }

    // 读取进行中会话已登记的音频段索引。
    fun getActiveSegments(): List<AudioSegment> {
        val raw = prefs.getString(KEY_ACTIVE_SEGMENTS, "[]").orEmpty()
        return SleepJsonCodec.decodeSegments(raw)
    }

    // 读取进行中会话的实时统计。
    fun getActiveStats(): ActiveRecordingStats {
        val raw = prefs.getString(KEY_ACTIVE_STATS, "").orEmpty()
        return SleepJsonCodec.decodeActiveStats(raw)
    }

    // 覆盖当前进行中会话的采样快照，并把分段同步到恢复日志。
    fun saveActiveSnapshot(
        points: List<SleepDataPoint>,
        segments: List<AudioSegment>,
        stats: ActiveRecordingStats = ActiveRecordingStats.EMPTY
    ) {
        // Points are reduced by ActiveSnapshotPolicy.trimPoints before storage, while segments are
        // stored in start-time order.
        prefs.edit()
            .putString(KEY_ACTIVE_POINTS, SleepJsonCodec.encodePoints(ActiveSnapshotPolicy.trimPoints(points)))
            .putString(KEY_ACTIVE_SEGMENTS, SleepJsonCodec.encodeSegments(segments.sortedBy { it.startTime }))
            .putString(KEY_ACTIVE_STATS, SleepJsonCodec.encodeActiveStats(stats))
            .apply()
        // The journal receives the segments in the order given, and only when an active recording
        // id is stored.
        getActiveRecordingId()?.let { recoveryManager.writeSegments(it, segments) }
    }

    // 把音频路径写入该会话的恢复日志。
    @Throws(IOException::class, JSONException::class)
    fun updateRecoveryAudioPath(recordId: String, audioPath: String?) {
        recoveryManager.updateAudioPath(recordId, audioPath)
    }

    // 把单个监测结果追加到该会话的恢复日志。
    fun appendRecoveryPoint(recordId: String, point: SleepDataPoint) {
        recoveryManager.appendPoint(recordId, point)
    }

    // 刷新该会话恢复日志的时间戳。
    @Throws(IOException::class, JSONException::class)
    fun touchRecoveryJournal(recordId: String, timestamp: Long = System.currentTimeMillis()) {
        recoveryManager.touchJournal(recordId, timestamp)
    }

    // 删除该会话的恢复日志。
    fun clearRecoveryJournal(recordId: String?) {
        recoveryManager.clearJournal(recordId)
    }

    // 导入未完成的录音记录。
    fun importIncompleteRecordings(): Boolean = recoveryManager.importIncompleteRecordings()

    /**
     * Passes force through to the recovery manager's interrupted-recording recovery and returns
     * its result.
     */
    fun recoverInterruptedRecording(force: Boolean = false): Boolean =
        recoveryManager.recoverInterruptedRecording(force = force)

    // 替换单条记录摘要，不影响该记录的采样点文件。
    private fun updateRecord(record: SleepRecord) {
        // Record order is kept, and an id that matches no stored record leaves the list unchanged.
        val updated = getRecords().map { if (it.id == record.id) record else it }
        prefs.edit().putString(KEY_RECORDS_V2, SleepJsonCodec.encodeRecords(updated)).apply()
    }

    private fun migrateLegacyRecords() {
        // The flag makes migration run once; it is set even when the mapper produced no records.
        if (prefs.getBoolean(KEY_LEGACY_MIGRATED, false)) return
        val existingIds = getRecords().map { it.id }.toSet()
        val migrated = LegacySleepMapper.migrate(prefs.all, existingIds, ::resolveLegacyAudioPath)
        if (migrated.records.isEmpty()) {
            prefs.edit().putBoolean(KEY_LEGACY_MIGRATED, true).apply()
            return
        }

        // distinctBy keeps the first occurrence, so an existing record wins over a migrated one
        // with the same id.
        val updatedRecords = (getRecords() + migrated.records)
            .distinctBy { it.id }
            .sortedByDescending { it.startTime }
        val editor = prefs.edit().putString(KEY_RECORDS_V2, SleepJsonCodec.encodeRecords(updatedRecords))
        // Sample points are written only for ids the mapper returned points for.
        migrated.pointsByRecordId.forEach { (recordId, points) ->
            editor.putString(pointsKey(recordId), SleepJsonCodec.encodePoints(points))
        }
        editor.putBoolean(KEY_LEGACY_MIGRATED, true).apply()
    }

    private fun rewriteSanitizedRecords() {
        val raw = prefs.getString(KEY_RECORDS_V2, "[]").orEmpty()
        val records = SleepJsonCodec.decodeRecords(raw)
        // Analyzed records serve as the reference set for the nearby-start-time check below.
        val analyzed = records.filter { RecoveryImportPolicy.isAnalyzedRecord(it) }
        // Audio keys come only from records that are not duplicate candidates themselves, so a
        // candidate cannot match its own key.
        val activeAudioPaths = records
            .filterNot(::isAudioOnlyRecoveryDuplicateCandidate)
            .mapNotNull { record -> record.audioPath }
        val activeAudioKeys = activeAudioPaths.mapNotNull { RecoveryAudioFilePolicy.recoveryAudioKey(File(it)) }.toSet()
        // A candidate is dropped when its audio file is gone, when its recovery audio key matches
        // another record's audio, or when RecoveryImportPolicy finds an analyzed record near its
        // start time.
        val audioOnlyDuplicates = records.filter { candidate ->
            if (!isAudioOnlyRecoveryDuplicateCandidate(candidate)) return@filter false
            val audioPath = candidate.audioPath
            // 音频文件已不存在的纯音频记录直接视为重复项。
            if (audioPath != null && !File(audioPath).exists()) return@filter true
            val candidateAudioKey = audioPath?.let { RecoveryAudioFilePolicy.recoveryAudioKey(File(it)) }
            val duplicateActiveAudio = candidateAudioKey != null && candidateAudioKey in activeAudioKeys
            duplicateActiveAudio || RecoveryImportPolicy.hasNearbyAnalyzedRecord(candidate.startTime, analyzed)
        }
        val sanitized = records
            .filterNot { record -> audioOnlyDuplicates.any { it.id == record.id } }
            .sortedByDescending { it.startTime }
        val normalized = SleepJsonCodec.encodeRecords(sanitized)
        // Nothing is written when the re-encoded sorted list equals the stored text and no
        // duplicate was found.
        if (raw == normalized && audioOnlyDuplicates.isEmpty()) return
        val editor = prefs.edit().putString(KEY_RECORDS_V2, normalized)
        audioOnlyDuplicates.forEach { duplicate ->
            editor.remove(pointsKey(duplicate.id))
            editor.remove(segmentsKey(duplicate.id))
            // File deletion happens while building the editor, before apply, and runCatching
            // discards any exception from the delete.
            duplicate.audioPath?.let { runCatching { File(it).delete() } }
        }
        editor.apply()
    }

    /**
     * A candidate has an audio path while its point, segment, snore, talking and loud-noise counts
     * are all zero or less.
     */
    private fun isAudioOnlyRecoveryDuplicateCandidate(record: SleepRecord): Boolean =
        record.audioPath != null &&
            record.dataPointCount <= 0 &&
            record.segmentCount <= 0 &&
            record.snoreCount <= 0 &&
            record.talkingCount <= 0 &&
            record.loudNoiseCount <= 0

    /**
     * Legacy entries store a bare file name resolved against the audio root; blank names and files
     * that do not exist yield null.
     */
    private fun resolveLegacyAudioPath(fileName: String): String? {
        if (fileName.isBlank()) return null
        val file = File(audioRoot(), fileName)
        return file.takeIf { it.exists() }?.absolutePath
    }

    /**
     * Index entries contribute only existing files with managed extensions; orphans are appended
     * and duplicate paths keep the first entry, so an indexed entry carrying record and segment
     * ids wins.
     */
    private fun managedAudioFiles(): List<ManagedAudioFile> {
        val records = getRecords()
        val indexedPaths = indexedAudioFilePaths(records)
        val indexed = records.flatMap { record ->
            val recordFile = record.audioPath?.let(::File)
                ?.takeIf { it.exists() && it.isManagedAudioFile() }
                ?.let { listOf(ManagedAudioFile(it, record.startTime, record.id, null)) }
                ?: emptyList()
            val segmentFiles = getSegments(record.id).mapNotNull { segment ->
                File(segment.path)
                    .takeIf { it.exists() && it.isManagedAudioFile() }
                    ?.let { ManagedAudioFile(it, segment.startTime, record.id, segment.id) }
            }
            recordFile + segmentFiles
        }
        return (indexed + orphanAudioFiles(indexedPaths)).distinctBy { it.file.absolutePath }
    }

    private fun deleteManagedAudioFile(audioFile: ManagedAudioFile): Boolean {
        // Orphans without a record id are deleted directly; indexed files go through deleteAudio
        // or deleteSegment so the record and segment index are updated too.
        val recordId = audioFile.recordId ?: return audioFile.file.delete()
        val segmentId = audioFile.segmentId
        return if (segmentId == null) deleteAudio(recordId) else deleteSegment(recordId, segmentId)
    }

    // 音频目录位于应用外部音乐目录；外部存储不可用时回退到私有文件目录。
    internal fun audioRoot(): File =
        appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: appContext.filesDir

    /**
     * Paths are made absolute so they compare equal to the File objects produced by the directory
     * scan.
     */
    private fun indexedAudioFilePaths(records: List<SleepRecord>): Set<String> {
        return records
            .flatMap { record -> listOfNotNull(record.audioPath) + getSegments(record.id).map { it.path } }
            .map { File(it).absolutePath }
            .toSet()
    }

    // 扫描音频目录根目录和 segments 子目录中未被索引的真实文件。
    private fun orphanAudioFiles(indexedPaths: Set<String>): List<ManagedAudioFile> {
        val root = audioRoot()
        val candidates = buildList {
            // Only the root and its segments subfolder are listed, one level each; listFiles
            // returns null for a missing folder, which adds nothing.
            root.listFiles()?.filterTo(this) { it.isFile && it.isManagedAudioFile() }
            File(root, "segments").listFiles()?.filterTo(this) { it.isFile && it.isManagedAudioFile() }
        }
        return candidates
            .filterNot { indexedPaths.contains(it.absolutePath) }
            .map { file ->
                val modified = file.lastModified().takeIf { it > 0L } ?: 0L
                ManagedAudioFile(file, modified, null, null)
            }
    }

    /**
     * Managed extensions, compared case-insensitively, are pcm, wav, m4a, mp4 and aac.
     */
    private fun File.isManagedAudioFile(): Boolean =
        isRawAudioFile() ||
            extension.equals("wav", ignoreCase = true) ||
            extension.equals("m4a", ignoreCase = true) ||
            extension.equals("mp4", ignoreCase = true) ||
            extension.equals("aac", ignoreCase = true)

    private fun File.isRawAudioFile(): Boolean = extension.equals("pcm", ignoreCase = true)

    /**
     * Excludes any file whose parent folder is named segments in any case, and excludes wav from
     * the accepted extensions.
     */
    private fun File.isRawAudioOrCompressedRootFile(): Boolean =
        parentFile?.name?.equals("segments", ignoreCase = true) != true && (
            isRawAudioFile() ||
                extension.equals("m4a", ignoreCase = true) ||
                extension.equals("mp4", ignoreCase = true) ||
                extension.equals("aac", ignoreCase = true)
        )

    /**
     * A null recordId marks an unindexed file; a recordId with a null segmentId marks a record's
     * main audio.
     */
    private data class ManagedAudioFile(
        val file: File,
        val timestamp: Long,
        val recordId: String?,
        val segmentId: String?
    ) {
        // 文件长度不会记为负数。
        val sizeBytes: Long get() = file.length().coerceAtLeast(0L)
    }

    /**
     * Points for each record live under their own key, so a record's samples can be replaced
     * without rewriting the records array.
     */
    private fun pointsKey(recordId: String) = "points_$recordId"

    private fun segmentsKey(recordId: String) = "segments_$recordId"

    companion object {
        // SharedPreferences 文件名。
        const val PREFS_NAME = "SleepData"

        private const val KEY_KEEP_RAW_AUDIO = "keep_raw_audio"
        private const val KEY_STORAGE_LIMIT_MB = "storage_limit_mb"
        private const val KEY_STORAGE_STRATEGY = "storage_strategy"
        private const val KEY_LOW_STORAGE_THRESHOLD_PERCENT = "low_storage_threshold_percent"
        private const val KEY_RECOGNITION_SENSITIVITY = "recognition_sensitivity"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_RECORDS_V2 = "records_v2"
        private const val KEY_ACTIVE_RECORDING_START = "active_recording_start"
        private const val KEY_ACTIVE_RECORDING_ID = "active_recording_id"
        private const val KEY_ACTIVE_POINTS = "active_points"
        private const val KEY_ACTIVE_SEGMENTS = "active_segments"
        private const val KEY_ACTIVE_STATS = "active_stats"
        private const val KEY_RECORDING_NOTICE = "recording_notice"
        private const val KEY_LEGACY_MIGRATED = "legacy_migrated_v2"
        /**
         * 100 × 1024 × 1024 = 104,857,600 bytes, the free-space floor behind
         * criticallyLowDeviceStorage.
         */
        private const val MIN_DEVICE_FREE_BYTES = 100L * 1024L * 1024L
    }
}
