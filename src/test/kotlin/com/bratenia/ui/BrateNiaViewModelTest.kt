/*
 * Exercises BrateNiaViewModel against a real SleepRepository and real files on Robolectric
 * storage: day and month reports, audio deletion, the stop flow, and update checks. Each test
 * first seeds the repository, mostly through saveTwoNights, then builds a fresh view model, so the
 * model loads whatever is already stored. Work that finishes off the main thread is awaited with
 * settle, which idles the main looper while polling. The update tests start a local Python server,
 * and the After hook kills it and clears the URL property so no later test sees it.
 */
package com.bratenia.ui

import android.app.Application
import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.bratenia.data.AudioEventType
import com.bratenia.data.AudioSegment
import com.bratenia.data.SleepDataPoint
import com.bratenia.data.SleepQuality
import com.bratenia.data.SleepRecord
import com.bratenia.data.SleepRepository
import com.bratenia.update.AppUpdateManager
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrateNiaViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val repository = SleepRepository(app)
    /**
     * Audio files live under the app's external music directory, so the deletion tests can check
     * real file existence.
     */
    private val audioRoot = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!
    private var server: Process? = null

    @After
    fun stopServer() {
        server?.destroy()
        System.clearProperty(AppUpdateManager.URL_PROPERTY)
    }

    /**
     * Converting in the system zone keeps each hour on the local calendar day the aggregator
     * groups by.
     */
    private fun at(day: Int, hour: Int, minute: Int = 0) =
        LocalDateTime.of(2026, 3, day, hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Writes 3,200 zero bytes, creating parent folders first, so each path names an existing file
     * that deletion can remove.
     */
    private fun file(name: String) = File(audioRoot, name).apply { parentFile?.mkdirs(); writeBytes(ByteArray(3_200)) }

    /**
     * The clip id is recordId_start and the end is start plus seconds × 1,000. For example, a
     * 60-second snore ends 60,000 ms after it starts.
     */
    private fun clip(recordId: String, type: AudioEventType, start: Long, seconds: Int) =
        AudioSegment("${recordId}_$start", recordId, type, start, start + seconds * 1_000L,
            file("segments/${type.filePrefix}_$start.wav").absolutePath, 60f, 900f)

    private fun point(at: Long, decibel: Float) = SleepDataPoint(at, 500f, 200f, decibel, isSnoring = false)

    /** A night across midnight and an afternoon nap, both on 10 March. */
    private fun saveTwoNights(): Pair<SleepRecord, SleepRecord> {
        // The night runs from 23:00 to 06:30, 450 minutes. The nap runs 13:00 to 14:00, 60
        // minutes. Both fall on the same report day because the night counts for the day it ends
        // on.
        val night = SleepRecord("night", at(9, 23), at(10, 6, 30), 450, 2, SleepQuality.GOOD,
            file("sleep_night.pcm").absolutePath, 2)
        val nap = SleepRecord("nap", at(10, 13), at(10, 14), 60, 0, SleepQuality.POOR, null, 1)
        repository.saveRecord(night, listOf(point(at(9, 23, 30), 40f), point(at(10, 3), 60f)), listOf(
            clip("night", AudioEventType.SNORE, at(10, 1), 60),
            clip("night", AudioEventType.SNORE, at(10, 2), 30),
            clip("night", AudioEventType.TALKING, at(10, 4), 10),
        ))
        repository.saveRecord(nap, listOf(point(at(10, 13, 30), 50f)), listOf(clip("nap", AudioEventType.MOVEMENT, at(10, 13, 10), 5)))
        return night to nap
    }

    /**
     * Polls for up to 20 s, idling the main looper before each check so results posted back can
     * land. With the default condition it just idles once and returns.
     */
    private fun settle(condition: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + 20_000L
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < deadline)
        throw AssertionError("condition not reached")
    }

    @Test
    fun dayReportAggregatesTheDateAndScopesOneNight() {
        saveTwoNights()
        val vm = BrateNiaViewModel(app)
        vm.selectDate("2026-03-10")
        val day = vm.uiState.selectedDaySummary!!
        assertEquals(listOf("night", "nap"), day.records.map { it.id })
        // 450 + 60 = 510 minutes, shown as 8 hours 30 minutes. The two snores last 60 + 30 s =
        // 90,000 ms.
        assertEquals(510L, day.totalDurationMinutes)
        assertEquals(2, day.eventCountFor(AudioEventType.SNORE))
        assertEquals(90_000L, day.eventDurationMillisFor(AudioEventType.SNORE))
        assertEquals(1, day.talkingCount)
        assertEquals(1, day.movementCount)
        // The loudest point is the night's 60 dB. The mean over all three points is (40 + 60 + 50)
        // / 3 = 50.
        assertEquals(60f, day.maxDecibel)
        assertEquals(50f, day.averageDecibel)
        assertEquals("8 小时 30 分钟", day.formattedDuration())
        assertNull(vm.uiState.daySummaries["2026-03-09"])

        // Selecting a record changes only the selection. The day summary itself keeps both
        // records, and scopedToRecord narrows it.
        vm.selectRecord("nap")
        assertEquals("nap", vm.uiState.selectedRecordId)
        val nap = day.scopedToRecord("nap")
        assertEquals(listOf("nap"), nap.records.map { it.id })
        assertEquals(0, nap.snoreCount)
        assertEquals(1, nap.movementCount)
        assertEquals(listOf(50f), nap.points.map { it.decibel })
        assertEquals(SleepDebugStats(1, 1, 1), nap.debugStats)
        val night = day.scopedToRecord("night")
        assertEquals(450L, night.totalDurationMinutes)
        assertEquals(3, night.eventCount)
    }

    @Test
    fun monthViewMovesBetweenMonthsAndFillsWholeWeeks() {
        saveTwoNights()
        val vm = BrateNiaViewModel(app)
        vm.selectDate("2026-03-10")
        var grid = vm.uiState.monthDays
        // March 2026 starts on a Sunday: Monday 23 February to Sunday 5 April.
        assertEquals(42, grid.size)
        assertEquals("2026-02-23", grid.first().dateKey)
        assertFalse(grid.first().inVisibleMonth)
        assertEquals("2026-04-05", grid.last().dateKey)
        assertEquals(listOf("2026-03-10"), grid.filter { it.summary != null }.map { it.dateKey })
        assertEquals(31, grid.count { it.inVisibleMonth })

        vm.showNextMonth()
        grid = vm.uiState.monthDays
        // The next month has 30 days and starts on a Wednesday, so 2 leading days make 32 cells,
        // padded to 35.
        assertEquals("2026-03-30", grid.first().dateKey)
        assertEquals(35, grid.size)
        assertEquals(30, grid.count { it.inVisibleMonth })
        vm.showPreviousMonth()
        vm.showPreviousMonth()
        // Two steps back reach a 28-day month that also starts on a Sunday: 6 + 28 = 34, padded to
        // 35.
        assertEquals("2026-01-26", vm.uiState.monthDays.first().dateKey)
        assertEquals(28, vm.uiState.monthDays.count { it.inVisibleMonth })
        assertEquals(7, vm.uiState.recentDays.size)
        assertEquals(SleepReportAggregator.todayKey(), vm.uiState.recentDays.last().dateKey)
    }

    @Test
    fun deletingANightsAudioAndOneClipRemovesTheFiles() {
        val (night, _) = saveTwoNights()
        val vm = BrateNiaViewModel(app)
        vm.selectDate("2026-03-10")
        // The first of the night's clips is the 60-second snore, so one snore is left once it is
        // deleted.
        val firstSnore = repository.getSegments("night").first()

        vm.deleteAudio("night")
        vm.deleteSegment("night", firstSnore.id)
        // Deletion finishes asynchronously, so the test waits for both files to disappear before
        // checking the stored rows.
        settle { !File(night.audioPath!!).exists() && !File(firstSnore.path).exists() }
        assertNull(repository.getRecord("night")!!.audioPath)
        assertNull(vm.uiState.records.first { it.id == "night" }.audioPath)
        assertEquals(1, vm.uiState.selectedDaySummary!!.snoreCount)
        assertEquals(2, repository.getRecord("night")!!.segmentCount)
        assertEquals(2, repository.getSegments("night").size)
    }

    @Test
    fun clearAllAudioIsRefusedWhileARecordingRuns() {
        saveTwoNights()
        val clips = repository.getSegments("night").map { File(it.path) }
        repository.startActiveRecording("rec_now", System.currentTimeMillis())
        val vm = BrateNiaViewModel(app)
        // While an active recording exists, clearAllAudio must leave every clip in place.
        vm.clearAllAudio()
        settle()
        assertTrue(clips.all { it.exists() })

        repository.clearActiveRecording()
        // A refresh is needed so the view model sees that the recording has been cleared before
        // the second attempt.
        vm.refresh()
        vm.clearAllAudio()
        settle { clips.none { it.exists() } }
        assertTrue(repository.getSegments("night").isEmpty())
        assertTrue(vm.uiState.records.all { it.audioPath == null && it.segmentCount == 0 })
    }

    @Test
    fun stopMonitorShowsTheFinishedNightOnTheNewestDate() {
        saveTwoNights()
        val start = System.currentTimeMillis() - 3_600_000L
        repository.startActiveRecording("rec_$start", start)
        val vm = BrateNiaViewModel(app)
        vm.selectDate("2026-03-10")
        // This is what the UI calls before the service saves the night. The lines after it play
        // the service's part.
        vm.markRecordingStopping()
        assertTrue(vm.uiState.isRecordingStopping)
        // The service saves the night and clears the active recording.
        val finished = SleepRecord("rec_$start", start, System.currentTimeMillis(), 60, 0, SleepQuality.POOR, null, 1)
        repository.saveRecord(finished, listOf(point(start + 1_000L, 45f)))
        repository.clearActiveRecording()
        // One second of looper time lets the view model notice that the recording has ended. It
        // then jumps the selection to the finished night's date.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        assertFalse(vm.uiState.isRecordingStopping)
        assertNull(vm.uiState.activeRecordingStart)
        assertEquals(SleepReportAggregator.todayKey(), vm.uiState.selectedDateKey)
        assertEquals(listOf(finished.id), vm.uiState.selectedDaySummary!!.records.map { it.id })
    }

    private fun startUpdateServer(versionCode: Int): ByteArray {
        // The 50,000-byte payload follows a pattern repeating every 251 bytes, so a truncated or
        // reordered download fails the byte comparison.
        val apk = ByteArray(50_000) { (it % 251).toByte() }
        val apkFile = File.createTempFile("update", ".apk").apply { writeBytes(apk); deleteOnExit() }
        server = ProcessBuilder("python3", "stubs/update_server.py", apkFile.path,
            "--version-code", "$versionCode", "--version-name", "0.1.$versionCode").start()
        // The server's first stdout line is its base URL, and the view model reads it through this
        // system property.
        System.setProperty(AppUpdateManager.URL_PROPERTY, server!!.inputStream.bufferedReader().readLine())
        return apk
    }

    @Test
    fun updateCheckFindsAndDownloadsANewerVersion() {
        // These tests expect the installed version code to be 5, so 6 counts as newer and 5 as
        // current.
        val apk = startUpdateServer(versionCode = 6)
        val vm = BrateNiaViewModel(app)
        assertTrue(vm.uiState.updateState.endpointConfigured)
        vm.checkForUpdates()
        settle { !vm.uiState.updateState.checking }
        assertEquals("发现新版本 0.1.6", vm.uiState.updateState.message)
        vm.downloadUpdate()
        settle { !vm.uiState.updateState.downloading }
        val downloaded = File(vm.uiState.updateState.downloadedApkPath!!)
        assertArrayEquals(apk, downloaded.readBytes())
        assertEquals(File(app.cacheDir, "updates"), downloaded.parentFile)
    }

    @Test
    fun updateCheckReportsTheSameVersionAndAStoppedServer() {
        startUpdateServer(versionCode = 5)
        val vm = BrateNiaViewModel(app)
        vm.checkForUpdates()
        settle { !vm.uiState.updateState.checking }
        assertEquals("当前已是最新版本", vm.uiState.updateState.message)
        assertNull(vm.uiState.updateState.latestInfo)

        server!!.destroy()
        // Waiting for the process to exit makes sure the port is closed before the second check
        // runs.
        server!!.waitFor()
        vm.checkForUpdates()
        settle { !vm.uiState.updateState.checking }
        assertNotNull(vm.uiState.updateState.errorMessage)
        assertNull(vm.uiState.updateState.message)
    }
}
