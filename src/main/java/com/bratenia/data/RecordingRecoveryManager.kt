/*
 * Keeps an on-disk journal for a sleep recording in progress, and later turns unfinished journals,
 * plus audio files that no saved record points to, into saved sleep records. While recording,
 * startJournal creates recovery/<recordId> with a meta file, a points file that grows by one JSON
 * line per point, and a segments file that is rewritten whole. Each write also advances
 * lastUpdated. At recovery, journal and orphan-audio candidates are gathered and de-duplicated by
 * record id. RecoveryImportPolicy checks them against the repository's active recording and saved
 * records, then each one is rebuilt with buildRecord, saved and has its journal folder removed.
 * Later journal writes do nothing until startJournal has made the folder.
 */
package com.bratenia.data

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import org.json.JSONObject

class RecordingRecoveryManager(
    context: Context,
    private val repository: SleepRepository,
) {
    /**
     * The application context is held rather than the caller's, so the manager can outlive an
     * activity or service that created it.
     */
    private val appContext = context.applicationContext

    /**
     * Contents of meta.json. lastUpdated is the latest moment known to have been recorded, and
     * buildRecoveredRecord uses it as a fallback end time.
     */
    private data class RecoveryMeta(
        val recordId: String,
        val startTime: Long,
        val audioPath: String?,
        val lastUpdated: Long,
    )

    private data class RecoveredRecord(
        val record: SleepRecord,
        val points: List<SleepDataPoint>,
        val segments: List<AudioSegment>,
    )

    /**
     * Starting again with an id that already has a journal resets its points to empty and its
     * segments to an empty JSON array, while meta is rewritten with lastUpdated set to now.
     */
    fun startJournal(recordId: String, startTime: Long, audioPath: String? = null) {
        if (recordId.isBlank() || startTime <= 0L) return
        val dir = journalDir(recordId)
        dir.mkdirs()
        writeMeta(RecoveryMeta(recordId, startTime, audioPath, System.currentTimeMillis()), dir)
        File(dir, POINTS_FILE).writeText("", Charsets.UTF_8)
        File(dir, SEGMENTS_FILE).writeText("[]", Charsets.UTF_8)
    }

    /**
     * Does nothing when the journal has no readable meta, so it must follow startJournal.
     */
    fun updateAudioPath(recordId: String, audioPath: String?) {
        val dir = journalDir(recordId)
        val meta = readMeta(dir) ?: return
        writeMeta(meta.copy(audioPath = audioPath, lastUpdated = System.currentTimeMillis()), dir)
    }

    /**
     * The isDirectory check makes appends before startJournal, or after clearJournal, silently do
     * nothing instead of recreating a partial journal. Write failures are logged and swallowed, so
     * recording continues.
     */
    fun appendPoint(recordId: String, point: SleepDataPoint) {
        val dir = journalDir(recordId)
        if (!dir.isDirectory) return
        runCatching {
            File(dir, POINTS_FILE).appendText(SleepJsonCodec.encodePoint(point) + "\n", Charsets.UTF_8)
            touchMeta(dir, point.timestamp)
        }.onFailure {
            Log.w(TAG, "Failed to append recovery point", it)
        }
    }

    /**
     * The whole list is written each time, so the caller passes every segment so far, not just the
     * new one.
     */
    fun writeSegments(recordId: String, segments: List<AudioSegment>) {
        val dir = journalDir(recordId)
        if (!dir.isDirectory) return
        runCatching {
            File(dir, SEGMENTS_FILE).writeText(SleepJsonCodec.encodeSegments(segments), Charsets.UTF_8)
            touchMeta(dir, System.currentTimeMillis())
        }.onFailure {
            Log.w(TAG, "Failed to write recovery segments", it)
        }
    }

    fun touchJournal(recordId: String, timestamp: Long = System.currentTimeMillis()) {
        val dir = journalDir(recordId)
        if (!dir.isDirectory) return
        touchMeta(dir, timestamp)
    }

    /**
     * Null or blank ids are ignored, which keeps the call from resolving to the recovery root
     * itself.
     */
    fun clearJournal(recordId: String?) {
        if (recordId.isNullOrBlank()) return
        journalDir(recordId).deleteRecursively()
    }

    /**
     * Non-forced pass: candidates the policy marks as the active recording are skipped, so a
     * recording still in progress is left alone.
     */
    fun importIncompleteRecordings(now: Long = System.currentTimeMillis()): Boolean {
        val candidates = journalCandidates() + orphanAudioCandidates()
        return recoverCandidates(
            candidates = candidates,
            now = now,
            force = false,
            notice = "已发现并分析未完成记录，已加入报告。",
        )
    }

    /**
     * With force, the active recording is also treated as interrupted. If no journal covers it, a
     * candidate is built from its journal meta when readable, otherwise from the repository's
     * active start time with an audio file guessed from that time.
     */
    fun recoverInterruptedRecording(now: Long = System.currentTimeMillis(), force: Boolean = false): Boolean {
        if (!force) return importIncompleteRecordings(now)
        val activeId = repository.getActiveRecordingId()
        val activeStart = repository.getActiveRecordingStart()
        val candidates = (journalCandidates() + orphanAudioCandidates()).toMutableList()
        if (activeId != null && activeStart != null) {
            // The orphan-audio list is searched too, but its ids have the form rec_<startTime>, so
            // a match there only happens if the active id takes that form.
            val alreadyCapturedByJournal = candidates.any { (_, meta) -> meta.recordId == activeId }
            if (alreadyCapturedByJournal) {
                return recoverCandidates(
                    candidates = candidates,
                    now = now,
                    force = true,
                    notice = "已恢复上次未正常结束的记录，恢复内容已加入报告。",
                )
            }

            val dir = journalDir(activeId)
            candidates += dir to (readMeta(dir) ?: RecoveryMeta(
                recordId = activeId,
                startTime = activeStart,
                audioPath = inferAudioPath(activeStart)?.absolutePath,
                lastUpdated = activeStart,
            ))
        }
        return recoverCandidates(
            candidates = candidates,
            now = now,
            force = true,
            notice = "已恢复上次未正常结束的记录，恢复内容已加入报告。",
        )
    }

    /**
     * Returns true if at least one record was saved. distinctBy keeps the first entry per id, so a
     * journal candidate wins over an orphan-audio candidate that has the same id.
     */
    private fun recoverCandidates(
        candidates: List<Pair<File, RecoveryMeta>>,
        now: Long,
        force: Boolean,
        notice: String,
    ): Boolean {
        var recoveredAny = false
        val activeId = repository.getActiveRecordingId()
        candidates
            .distinctBy { (_, meta) -> meta.recordId }
            .forEach { (dir, meta) ->
                val hasExistingRecord = repository.getRecord(meta.recordId) != null
                val action = RecoveryImportPolicy.action(
                    recordId = meta.recordId,
                    activeRecordId = activeId,
                    force = force,
                    alreadySaved = hasExistingRecord,
                    hasRecoverableContent = true,
                )
                // Skipped candidates keep their folder and are offered again on the next pass.
                if (action == RecoveryCandidateAction.SKIP_ACTIVE) return@forEach
                if (action == RecoveryCandidateAction.DELETE_DUPLICATE) {
                    // A record with this id already exists; drop the journal instead of importing it again.
                    dir.deleteRecursively()
                    return@forEach
                }

                // The policy is asked a second time, now that it is known whether anything usable
                // was rebuilt.
                val recovered = buildRecoveredRecord(meta, dir, now)
                // Existing records were already handled by the first check, so this call passes
                // alreadySaved = false and decides on content alone.
                val postImportAction = RecoveryImportPolicy.action(
                    recordId = meta.recordId,
                    activeRecordId = activeId,
                    force = force,
                    alreadySaved = false,
                    hasRecoverableContent = recovered != null,
                )
                if (postImportAction == RecoveryCandidateAction.DELETE_INVALID) {
                    // Clearing the active state only under force keeps a non-forced pass from
                    // ending a recording that may still be running.
                    if (force && meta.recordId == activeId) {
                        repository.clearActiveRecording()
                    }
                    dir.deleteRecursively()
                    return@forEach
                }

                if (postImportAction == RecoveryCandidateAction.IMPORT && recovered != null) {
                    // The record is saved before the journal is deleted. If the process dies in
                    // between, the next pass sees an existing record and the DELETE_DUPLICATE
                    // branch removes the leftover journal.
                    repository.saveRecord(recovered.record, recovered.points, recovered.segments)
                    if (force && meta.recordId == activeId) {
                        repository.clearActiveRecording()
                    }
                    dir.deleteRecursively()
                    // The notice is saved once for each imported candidate.
                    repository.saveRecordingNotice(notice)
                    recoveredAny = true
                }
            }
        return recoveredAny
    }

    private fun buildRecoveredRecord(
        meta: RecoveryMeta,
        dir: File,
        now: Long,
    ): RecoveredRecord? {
        // In-memory active points and segments are used only when the journal files yield nothing
        // and this candidate is the active recording.
        val activeId = repository.getActiveRecordingId()
        val useActiveMemory = meta.recordId == activeId
        val points = readPoints(dir).ifEmpty {
            if (useActiveMemory) repository.getActivePoints() else emptyList()
        }.sortedBy { it.timestamp }
        val fileSegments = readSegments(dir).ifEmpty {
            if (useActiveMemory) repository.getActiveSegments() else emptyList()
        }.filter { segment ->
            val file = File(segment.path)
            file.exists() && segment.endTime >= segment.startTime
        }.distinctBy { it.id }.sortedBy { it.startTime }
        val audioFile = resolveAudioFile(meta)
        // Nothing recoverable yields null. The second policy check then receives
        // hasRecoverableContent = false.
        if (points.isEmpty() && fileSegments.isEmpty() && audioFile == null) return null

        // Latest known moment from points, segments, audio length or journal; falls back to now.
        val endTime = listOfNotNull(
            points.lastOrNull()?.timestamp,
            fileSegments.maxOfOrNull { it.endTime },
            audioFile?.let { RecoveryAudioFilePolicy.estimatedEndTime(it, meta.startTime) },
            meta.lastUpdated.takeIf { it > 0 },
        ).maxOrNull()?.coerceAtLeast(meta.startTime) ?: now.coerceAtLeast(meta.startTime)

        val record = buildRecord(meta.recordId, meta.startTime, endTime, audioFile?.absolutePath, points, fileSegments)
        return RecoveredRecord(record, points, fileSegments)
    }

    /**
     * A journal path counts only if the file exists and is non-empty. Otherwise the name derived
     * from the start time is tried.
     */
    private fun resolveAudioFile(meta: RecoveryMeta): File? {
        val journalFile = meta.audioPath
            ?.let(::File)
            ?.takeIf { it.exists() && it.length() > 0L }
        if (journalFile != null) return journalFile

        return inferAudioPath(meta.startTime)?.takeIf { it.exists() && it.length() > 0L }
    }

    /**
     * The name uses the default time zone's local time of startTime. Extensions are tried in the
     * order m4a, wav, pcm, and the first non-empty file wins.
     */
    private fun inferAudioPath(startTime: Long): File? {
        if (startTime <= 0L) return null
        val baseName = "sleep_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(startTime))}"
        return listOf("m4a", "wav", "pcm")
            .map { extension -> File(audioRoot(), "$baseName.$extension") }
            .firstOrNull { it.exists() && it.length() > 0L }
    }

    /**
     * Finds root audio files that no saved record or journal refers to, either by absolute path or
     * by the recovery key derived from the file. Files sharing a key are grouped and reduced to
     * one preferred file. Files without a key stay in groups of their own path.
     */
    private fun orphanAudioCandidates(): List<Pair<File, RecoveryMeta>> {
        val records = repository.getRecords()
        val knownPaths = repository.getRecords()
            .mapNotNull { it.audioPath }
            .map { File(it).absolutePath }
            .toSet()
        val knownAudioKeys = repository.getRecords()
            .mapNotNull { it.audioPath }
            .mapNotNull { RecoveryAudioFilePolicy.recoveryAudioKey(File(it)) }
            .toSet()
        val queuedPaths = journalCandidates()
            .mapNotNull { (_, meta) -> meta.audioPath }
            .map { File(it).absolutePath }
            .toSet()
        val queuedAudioKeys = journalCandidates()
            .mapNotNull { (_, meta) -> meta.audioPath }
            .mapNotNull { RecoveryAudioFilePolicy.recoveryAudioKey(File(it)) }
            .toSet()
        return audioRoot()
            .listFiles()
            .orEmpty()
            .filter { it.isFile && RecoveryAudioFilePolicy.isRecoverableRootAudioFile(it) }
            .filter { file -> file.absolutePath !in knownPaths && file.absolutePath !in queuedPaths }
            .filter { file ->
                val key = RecoveryAudioFilePolicy.recoveryAudioKey(file)
                key == null || (key !in knownAudioKeys && key !in queuedAudioKeys)
            }
            .groupBy { file -> RecoveryAudioFilePolicy.recoveryAudioKey(file) ?: file.absolutePath }
            .values
            .mapNotNull(RecoveryAudioFilePolicy::preferredRecoveryFile)
            .mapNotNull { file ->
                val startTime = RecoveryAudioFilePolicy.startTimeFromSleepFileName(file) ?: return@mapNotNull null
                val endTime = RecoveryAudioFilePolicy.estimatedEndTime(file, startTime)
                    ?: return@mapNotNull null
                if (RecoveryImportPolicy.hasNearbyAnalyzedRecord(startTime, records)) {
                    return@mapNotNull null
                }
                // The id is derived from the start time, so the same orphan file maps to the same
                // id on every pass. Its journal folder need not exist, and deleting a missing
                // folder is harmless.
                val recordId = "rec_$startTime"
                journalDir(recordId) to RecoveryMeta(
                    recordId = recordId,
                    startTime = startTime,
                    audioPath = file.absolutePath,
                    lastUpdated = endTime,
                )
            }
    }

    private fun readPoints(dir: File): List<SleepDataPoint> {
        val file = File(dir, POINTS_FILE).takeIf { it.exists() } ?: return emptyList()
        // One point per line. Lines for which decodePoint returns null, such as a half-written
        // last line, are left out.
        return file.readLines(Charsets.UTF_8).mapNotNull(SleepJsonCodec::decodePoint)
    }

    private fun readSegments(dir: File): List<AudioSegment> {
        val text = File(dir, SEGMENTS_FILE).takeIf { it.exists() }?.readText(Charsets.UTF_8)
        // A missing file is passed on as an empty string, and the result depends on what
        // decodeSegments returns for it.
        return SleepJsonCodec.decodeSegments(text ?: "")
    }

    private fun touchMeta(dir: File, timestamp: Long) {
        val meta = readMeta(dir) ?: return
        // max keeps lastUpdated from being set behind the current time, even when a point carries
        // an older timestamp.
        writeMeta(meta.copy(lastUpdated = max(timestamp, System.currentTimeMillis())), dir)
    }

    private fun writeMeta(meta: RecoveryMeta, dir: File = journalDir(meta.recordId)) {
        dir.mkdirs()
        val json = JSONObject()
            .put("recordId", meta.recordId)
            .put("startTime", meta.startTime)
            .put("audioPath", meta.audioPath)
            .put("lastUpdated", meta.lastUpdated)
        File(dir, META_FILE).writeText(json.toString(), Charsets.UTF_8)
    }

    /**
     * Any parse or read failure yields null, as do a blank id or a start time that is not
     * positive. Such folders are never offered as journal candidates.
     */
    private fun readMeta(dir: File): RecoveryMeta? =
        runCatching {
            val json = JSONObject(File(dir, META_FILE).readText(Charsets.UTF_8))
            RecoveryMeta(
                recordId = json.getString("recordId"),
                startTime = json.getLong("startTime"),
                audioPath = json.optString("audioPath").takeIf { it.isNotBlank() && it != "null" },
                lastUpdated = json.optLong("lastUpdated", 0L),
            )
        }.getOrNull()?.takeIf { it.recordId.isNotBlank() && it.startTime > 0L }

    /**
     * Only subfolders of the recovery root with valid meta become candidates. Loose files and
     * folders without meta are ignored.
     */
    private fun journalCandidates(): List<Pair<File, RecoveryMeta>> =
        recoveryRoot().listFiles().orEmpty()
            .filter { it.isDirectory }
            .mapNotNull { dir -> readMeta(dir)?.let { dir to it } }

    private fun journalDir(recordId: String): File = File(recoveryRoot(), recordId)

    private fun recoveryRoot(): File = File(appContext.filesDir, RECOVERY_DIR)

    private fun audioRoot(): File =
        appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: appContext.filesDir

    /**
     * Journal layout: filesDir/recovery/<recordId>/ holds meta.json, points.jsonl and
     * segments.json.
     */
    companion object {
        private const val TAG = "RecordingRecovery"
        private const val RECOVERY_DIR = "recovery"
        private const val META_FILE = "meta.json"
        private const val POINTS_FILE = "points.jsonl"
        private const val SEGMENTS_FILE = "segments.json"

        /**
         * Builds a night's record from its points and clips; the recording service saves a finished
         * night the same way.
         */
        fun buildRecord(
            recordId: String,
            startTime: Long,
            endTime: Long,
            audioPath: String?,
            points: List<SleepDataPoint>,
            segments: List<AudioSegment>,
        ): SleepRecord {
            // Each count comes from segments of that type when there is at least one. Otherwise it
            // falls back to counting flagged points, for example zero snore segments and three
            // snoring points give 3.
            val snoreCount = segments.count { it.type == AudioEventType.SNORE }
                .takeIf { it > 0 } ?: points.count(SleepDataPoint::isSnoring)
            val talkingCount = segments.count { it.type == AudioEventType.TALKING }
                .takeIf { it > 0 } ?: points.count(SleepDataPoint::isTalking)
            val loudCount = segments.count { it.type == AudioEventType.LOUD_NOISE }
                .takeIf { it > 0 } ?: points.count(SleepDataPoint::isLoudNoise)
            val eventDurationMillis = segments.sumOf { it.durationMillis }
            val avgDecibel = if (points.isNotEmpty()) {
                // The decibels are summed as doubles and then divided by the point count. With no
                // points the average is 0.
                points.sumOf { it.decibel.toDouble() }.toFloat() / points.size
            } else {
                0f
            }
            // The peak comes from points first, then from segment peaks, then defaults to 0.
            val maxDecibel = points.maxOfOrNull { it.decibel }
                ?: segments.maxOfOrNull { it.maxDecibel }
                ?: 0f
            // Integer division drops partial minutes, so 150000 ms gives 2, and an end before the
            // start gives 0.
            val durationMinutes = ((endTime - startTime) / 60_000L).coerceAtLeast(0L)
            return SleepRecord(
                id = recordId,
                startTime = startTime,
                endTime = endTime,
                durationMinutes = durationMinutes,
                snoreCount = snoreCount,
                quality = SleepQuality.from(
                    durationMinutes = durationMinutes,
                    snoreCount = snoreCount,
                    talkingCount = talkingCount,
                    loudNoiseCount = loudCount,
                    eventDurationMillis = eventDurationMillis,
                    maxDecibel = maxDecibel,
                ),
                audioPath = audioPath,
                dataPointCount = points.size,
                talkingCount = talkingCount,
                loudNoiseCount = loudCount,
                averageDecibel = avgDecibel,
                maxDecibel = maxDecibel,
                segmentCount = segments.size,
            )
        }
    }
}
