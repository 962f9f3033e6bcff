/*
 * Tests SleepRepository and SleepJsonCodec against real SharedPreferences and the app's audio
 * directory under Robolectric. The areas covered are the storage precheck and oldest-first
 * cleanup, settings round trips and fallbacks, decoding of good and broken JSON, migration of
 * legacy preference keys, recovery of an interrupted recording from its journal, and import of an
 * orphan PCM file. Each test seeds files or raw preference values directly, then builds a
 * repository, so the assertions show what the repository makes of that state.
 */
package com.bratenia.data

import android.content.Context
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SleepRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Same preference file as the repository, so tests can plant raw values for it to read.
     */
    private val prefs = context.getSharedPreferences(SleepRepository.PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * External Music directory, or internal files when there is none.
     */
    private val audioRoot: File = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: context.filesDir
    private val start = 1_700_000_000_000L

    /**
     * setLength reserves the size without writing data, so 45 MB files cost nothing. The
     * modification time sets which file counts as oldest.
     */
    private fun sparseFile(name: String, megabytes: Long, modified: Long): File =
        File(audioRoot, name).also { file ->
            file.parentFile?.mkdirs()
            RandomAccessFile(file, "rw").use { it.setLength(megabytes * 1024 * 1024) }
            file.setLastModified(modified)
        }

    private fun point(at: Long, snoring: Boolean = false) =
        SleepDataPoint(at, volume = 800f, frequency = 200f, decibel = 52f, isSnoring = snoring)

    @Test
    fun storagePrecheckBlocksOrDeletesTheOldestFiles() {
        val repository = SleepRepository(context)
        // Two 45 MB files take 90 MB of the 100 MB budget.
        repository.setStorageLimitMb(100)
        val oldest = sparseFile("segments/snore_1.wav", 45, start)
        val newer = sparseFile("segments/snore_2.wav", 45, start + 60_000L)

        // Under the default strategy the low budget blocks recording, and nothing is deleted.
        val blocked = repository.prepareStorageForRecording()
        assertFalse(blocked.canRecord)
        assertTrue(blocked.status.lowAppBudgetStorage && !blocked.status.limitExceeded)
        assertTrue(oldest.exists())

        repository.setStorageStrategy(StorageStrategy.AUTO_DELETE_OLDEST)
        // Oldest-first cleanup removes one file: 45 × 1 024 × 1 024 = 47 185 920 bytes, the older
        // of the two.
        val cleaned = repository.prepareStorageForRecording()
        assertTrue(cleaned.canRecord)
        assertEquals(1, cleaned.deletedCount)
        assertEquals(45L * 1024 * 1024, cleaned.deletedBytes)
        assertFalse(oldest.exists())
        assertTrue(newer.exists())
    }

    @Test
    fun settingsAreKeptAndBadStoredValuesFallBack() {
        val repository = SleepRepository(context)
        repository.setKeepRawAudio(true)
        repository.setRecognitionSensitivity(RecognitionSensitivity.HIGH)
        repository.setThemeMode(AppThemeMode.DARK)
        // 5 000 reads back as 2048, so larger limits are capped.
        repository.setStorageLimitMb(5_000)
        // A new instance reads the settings back from preferences.
        val kept = SleepRepository(context).getSettings()
        assertEquals(SleepSettings(keepRawAudio = true, storageLimitMb = 2048,
            recognitionSensitivity = RecognitionSensitivity.HIGH, themeMode = AppThemeMode.DARK), kept)

        // Planted bad values: an unknown strategy name, an empty sensitivity, a lowercase theme
        // name, and a 90 percent threshold. Each one falls back to its default.
        prefs.edit().putString("storage_strategy", "NEVER").putString("recognition_sensitivity", "")
            .putString("theme_mode", "dark").putInt("low_storage_threshold_percent", 90).apply()
        val fallback = repository.getSettings()
        assertEquals(StorageStrategy.REQUIRE_CLEANUP, fallback.storageStrategy)
        assertEquals(RecognitionSensitivity.MEDIUM, fallback.recognitionSensitivity)
        assertEquals(AppThemeMode.SYSTEM, fallback.themeMode)
        assertEquals(50, fallback.lowStorageThresholdPercent)
    }

    @Test
    fun codecKeepsRecordsAndSkipsBrokenOrImplausibleOnes() {
        val record = SleepRecord("a", start, start + 90 * 60_000L, 90, 3, SleepQuality.POOR, "/x.pcm", 10,
            talkingCount = 1, averageDecibel = 40f, maxDecibel = 60f, segmentCount = 2)
        // Encoding then decoding gives back an equal record.
        val decoded = SleepJsonCodec.decodeRecords(SleepJsonCodec.encodeRecords(listOf(record)))
        assertEquals(listOf(record), decoded)

        // The bad entries are a record with no start, a bare number, an end before its start, and
        // a night of 37 hours. The "ok" entry has an unknown quality and an empty path.
        val broken = """[{"id":"noStart","endTime":5}, 7,
            {"id":"reversed","startTime":$start,"endTime":${start - 1}},
            {"id":"tooLong","startTime":$start,"endTime":${start + 37 * 3_600_000L}},
            {"id":"ok","startTime":$start,"endTime":${start + 60_000L},"quality":"SUPERB","audioPath":""}]"""
        val survivors = SleepJsonCodec.decodeRecords(broken)
        assertEquals(listOf("ok"), survivors.map { it.id })
        // An empty audio path decodes to null, and an unknown quality to POOR.
        assertNull(survivors.single().audioPath)
        assertEquals(SleepQuality.POOR, survivors.single().quality)
        // Malformed JSON gives an empty list rather than an exception, and a point missing its
        // fields gives null.
        assertEquals(emptyList<SleepRecord>(), SleepJsonCodec.decodeRecords("{not json"))
        assertNull(SleepJsonCodec.decodePoint("""{"volume":1}"""))
    }

    @Test
    fun legacyRecordsMigrateAndAudioOnlyDuplicatesDropAtStart() {
        File(audioRoot, "night.pcm").apply { parentFile?.mkdirs(); writeBytes(ByteArray(64)) }
        val analyzed = SleepRecord("rec_a", start, start + 3_600_000L, 60, 2, SleepQuality.FAIR, null, 5)
        // Starts 1 s after rec_a with the same end, no snores and no points; it is dropped as a
        // duplicate and its file deleted.
        val audioOnly = SleepRecord("rec_b", start + 1_000L, start + 3_600_000L, 60, 0, SleepQuality.FAIR,
            File(audioRoot, "sleep_b.pcm").apply { writeBytes(ByteArray(64)) }.absolutePath, 0)
        // Of the legacy semicolon fields, the test ties the file name to audioPath, 3 to
        // snoreCount and 420 to durationMinutes.
        prefs.edit()
            .putString("SleepRecords_1600000000000", "night.pcm;2;3;420")
            .putString("DataPoints_1600000000000", SleepJsonCodec.encodePoints(listOf(point(1_600_000_000_000L, true))))
            .putString("records_v2", SleepJsonCodec.encodeRecords(listOf(analyzed, audioOnly)))
            .apply()

        // Building the repository performs the migration and the duplicate drop.
        val repository = SleepRepository(context)
        val records = repository.getRecords()
        // The newer record comes first, and the legacy id carries its key's timestamp.
        assertEquals(listOf("rec_a", "legacy_1600000000000"), records.map { it.id })
        val legacy = records.last()
        assertEquals(420L, legacy.durationMinutes)
        assertEquals(3, legacy.snoreCount)
        // One migrated point gives dataPointCount 1.
        assertEquals(1, legacy.dataPointCount)
        assertEquals(File(audioRoot, "night.pcm").absolutePath, legacy.audioPath)
        assertEquals(1, repository.getPoints(legacy.id).size)
        assertFalse(File(audioOnly.audioPath!!).exists())
    }

    @Test
    fun interruptedRecordingIsRecoveredFromItsJournal() {
        val repository = SleepRepository(context)
        // The journal's last touch is the clock's time, so the night must have started recently.
        val start = System.currentTimeMillis() - 200_000L
        val id = "rec_$start"
        // Two journal points are written, 1 s and 125 s after the start.
        repository.startActiveRecording(id, start)
        repository.appendRecoveryPoint(id, point(start + 1_000L, snoring = true))
        repository.appendRecoveryPoint(id, point(start + 125_000L))
        val clip = File(audioRoot, "segments/snore_$start.wav").apply { parentFile?.mkdirs(); writeBytes(ByteArray(100)) }
        val segment = AudioSegment("s1", id, AudioEventType.SNORE, start + 1_000L, start + 4_000L, clip.absolutePath, 60f, 0.5f)
        // The snapshot holds one point but the journal holds two; the record below counts 2.
        repository.saveActiveSnapshot(listOf(point(start + 1_000L, snoring = true)), listOf(segment))

        // While the recording is active, a plain import leaves it alone.
        assertFalse(repository.importIncompleteRecordings())
        // force recovers the recording even though it is still marked active.
        assertTrue(repository.recoverInterruptedRecording(force = true))
        val record = repository.getRecord(id)!!
        assertTrue(record.endTime in start + 125_000L..System.currentTimeMillis())
        // With an end between 125 s and about 200 s after the start, the duration reads as 3
        // minutes.
        assertEquals(3, record.durationMinutes)
        assertEquals(2, record.dataPointCount)
        assertEquals(1, record.snoreCount)
        assertEquals(1, record.segmentCount)
        assertEquals(listOf(segment), repository.getSegments(id))
        assertNull(repository.getActiveRecordingId())
        assertNotNull(repository.consumeRecordingNotice())
        // A second recovery finds nothing left and returns false.
        assertFalse(repository.recoverInterruptedRecording(force = true))
    }

    @Test
    fun orphanRawRecordingIsImported() {
        // The file name follows the sleep_yyyyMMdd_HHmmss.pcm pattern of the service test.
        val name = "sleep_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(start)) + ".pcm"
        // 90 s of raw audio at 32 000 bytes a second.
        File(audioRoot, name).apply { parentFile?.mkdirs(); writeBytes(ByteArray(32_000 * 90)) }
        val repository = SleepRepository(context)
        assertTrue(repository.importIncompleteRecordings())
        // The id and start come from the time in the file name, and the end is 90 s later.
        val record = repository.getRecord("rec_$start")!!
        assertEquals(start + 90_000L, record.endTime)
        assertEquals(File(audioRoot, name).absolutePath, record.audioPath)
        // A second import finds nothing new.
        assertFalse(repository.importIncompleteRecordings())
    }
}
