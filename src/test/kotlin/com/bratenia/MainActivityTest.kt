/*
 * Drives the real MainActivity under Robolectric through its tabs, then checks the repository, the
 * files under the music folder and cache, and the intents the activity sent. The framework does
 * not run service intents here, so deliverServiceIntent hands them to a SleepRecordingService
 * controller, and a ShadowAudioRecord source feeds the microphone. The node helpers scroll the
 * first scrollable list to a text before acting. Waits poll in real time because recording and
 * file work finish off the main thread. After each test the audio source and update URL property
 * are cleared so they do not carry into later tests.
 */
package com.bratenia

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import java.io.ByteArrayOutputStream
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ApplicationProvider
import com.bratenia.audio.SleepRecordingService
import com.bratenia.audio.WavAudioWriter
import com.bratenia.data.AppThemeMode
import com.bratenia.data.AudioEventType
import com.bratenia.data.AudioSegment
import com.bratenia.data.RecognitionSensitivity
import com.bratenia.data.SleepDataPoint
import com.bratenia.data.SleepQuality
import com.bratenia.data.SleepRecord
import com.bratenia.data.SleepRepository
import com.bratenia.data.StorageStrategy
import com.bratenia.update.AppUpdateManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val repository = SleepRepository(app)
    /**
     * Recordings and clips are written under this folder; the !! fails the test setup if it is
     * unavailable.
     */
    private val audioRoot = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!

    /**
     * This runs in the constructor, before the compose rule launches the activity, so the activity
     * only ever sees the emptied caches.
     */
    init {
        // A phone has one Application for good; each test here has its own, but these library caches keep the
        // first one they saw (the ViewModel factory) or its folders (FileProvider), so they are emptied first.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Launches MainActivity for each test and gives access to its composition and activity.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun cleanUp() {
        ShadowAudioRecord.clearSource()
        // Without the property, the update check falls back to the build's address.
        System.clearProperty(AppUpdateManager.URL_PROPERTY)
    }

    /** The node with this text, after the screen's list has scrolled to it. */
    private fun node(text: String): SemanticsNodeInteraction {
        // Scrolls only when no node with the text is composed yet, and always through the first
        // scrollable container.
        if (compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
            compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        }
        // A node that the list holds but does not show is scrolled into view; a dialog's has no list.
        return compose.onAllNodesWithText(text).onFirst().also { runCatching { it.performScrollTo() } }
    }

    private fun click(text: String) = node(text).performClick()

    /**
     * Tabs are always on screen, so no scrolling is done; onNodeWithText also fails if the text
     * matches more than one node.
     */
    private fun clickTab(text: String) = compose.onNodeWithText(text).performClick()

    private fun shows(text: String) = node(text).assertExists()

    /**
     * Polls every 20 ms for up to 30 seconds of wall time; check throws "timed out" when the
     * deadline passes.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000L
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Hands a service intent that the activity sent to the service, as the system would. */
    private fun deliverServiceIntent(controller: ServiceController<SleepRecordingService>?): ServiceController<SleepRecordingService> {
        // nextStartedService removes the intent from the queue; the !! fails when the activity
        // sent none.
        val intent = shadowOf(app).nextStartedService!!
        // A null controller builds and creates a new service; passing the earlier one delivers the
        // intent to that same instance.
        return (controller ?: Robolectric.buildService(SleepRecordingService::class.java, intent).create())
            .withIntent(intent).startCommand(0, 1)
    }

    @Test
    fun startAndStopANightThroughTheButtonsAndTheService() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        var fed = 0
        // Feeds 5 × 16,000 = 80,000 samples in all, then reports zero read; the test expects this
        // to become five sample points.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Hands out at most what is left, e.g. a request for 4,096 with 1,000 remaining
                // returns 1,000.
                val count = minOf(sizeInShorts, 5 * 16_000 - fed)
                fed += count
                return count
            }
        })
        click("开始记录")
        // peekNextStartedService leaves the intent queued for deliverServiceIntent to take.
        assertEquals(SleepRecordingService.ACTION_START, shadowOf(app).peekNextStartedService().action)
        val service = deliverServiceIntent(null)
        // Waits on the repository rather than the screen, since the service stores points off the
        // main thread.
        waitFor { repository.getActiveStats().pointCount == 5L }
        // The Record tab refreshes itself about once a second while a night runs.
        compose.waitUntil(10_000L) { compose.onAllNodesWithText("5 个采样点", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Stopping takes a long press, not a click.
        node("醒后长按停止").performTouchInput { longClick() }
        assertEquals(SleepRecordingService.ACTION_STOP, shadowOf(app).peekNextStartedService().action)
        // The stop must reach the same service instance that is recording.
        deliverServiceIntent(service)
        waitFor { repository.getActiveRecordingId() == null }
        // Advances the main looper two seconds so updates posted after the stop run before the
        // screen is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        compose.waitForIdle()
        shows("开始记录")
        assertEquals(1, repository.getRecords().size)
        assertEquals(5, repository.getRecords().single().dataPointCount)
    }

    /** One night that ended an hour ago, with a snore clip and its full recording. */
    private fun saveNight(): Pair<SleepRecord, AudioSegment> {
        // Seven hours that end an hour before now, matching the 420 minutes given to the record.
        val end = System.currentTimeMillis() - 3_600_000L
        val start = end - 7 * 3_600_000L
        // 32,000 zero bytes stand as the night's full recording.
        val raw = File(audioRoot, "sleep_night.pcm").apply { writeBytes(ByteArray(32_000)) }
        val clipFile = File(audioRoot, "segments/snore_$start.wav")
        WavAudioWriter.writeMono16Bit(clipFile, ShortArray(16_000))
        // The clip runs from 60 s to 90 s after the start, the 30 seconds that the clip row and
        // summary assertions expect.
        val clip = AudioSegment("clip", "night", AudioEventType.SNORE, start + 60_000L, start + 90_000L, clipFile.path, 62f, 900f)
        val record = SleepRecord("night", start, end, 420, 1, SleepQuality.GOOD, raw.path, 1)
        repository.saveRecord(record, listOf(SleepDataPoint(start + 60_000L, 900f, 200f, 62f, isSnoring = true)), listOf(clip))
        return record to clip
    }

    @Test
    fun reportShowsTheDayAndMonthAndPlaysAndDeletesAClip() {
        val (record, clip) = saveNight()
        // Registers a 30,000 ms duration for the clip's path so ShadowMediaPlayer can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.path), ShadowMediaPlayer.MediaInfo(30_000, 0))
        clickTab("报告")
        // The expected quality comes from SleepQuality.from with the same inputs, so the assertion
        // follows its rules instead of repeating them.
        shows("时长 7 小时 0 分钟 · 质量 ${SleepQuality.from(420, 1, eventDurationMillis = 30_000L, maxDecibel = 62f).label}")
        shows("鼾声：1 次，共 0 分 30 秒")
        // Only locates the clip row; HH:mm is formatted in the default zone as the screen does.
        node("鼾声 · ${SimpleDateFormat("HH:mm", Locale.US).format(Date(clip.startTime))} · 30 秒")
        click("播放")
        shows("暂停")
        click("暂停")
        click("删除")
        compose.waitForIdle()
        // Deleting runs asynchronously, so the file is polled until it is gone.
        waitFor { !File(clip.path).exists() }
        shows("没有事件录音")
        // Deleting a clip leaves the night's full recording in place.
        assertTrue(File(record.audioPath!!).exists())

        // The full recording is raw PCM; it plays from a WAV made in the cache.
        val cachedWav = File(app.cacheDir, "raw_playback/night.wav")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachedWav.path), ShadowMediaPlayer.MediaInfo(1_000, 0))
        click("播放")
        shows("暂停")
        // 32,000 PCM bytes plus the standard 44-byte WAV header.
        assertEquals(32_044L, cachedWav.length())
        click("删除")
        waitFor { !File(record.audioPath!!).exists() }

        click("月报告")
        shows("上月")
        val month = SimpleDateFormat("yyyy年M月", Locale.CHINA)
        val now = Calendar.getInstance()
        shows(month.format(now.time))
        // The label must move back by exactly one calendar month.
        click("上月")
        now.add(Calendar.MONTH, -1)
        shows(month.format(now.time))
    }

    @Test
    fun openingTheReportRecoversAnInterruptedNightAndTheNoticeIsDismissed() {
        val start = System.currentTimeMillis() - 3_600_000L
        // Only an audio file with this name pattern is written and no record is saved; opening the
        // report must find it and add it as a night.
        val name = "sleep_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(start)) + ".pcm"
        // 3,840,000 bytes; the report then shows two minutes, i.e. 32,000 bytes per second.
        File(audioRoot, name).writeBytes(ByteArray(32_000 * 120))
        clickTab("报告")
        shows("时长 2 分钟 · 质量 较差")
        clickTab("记录")
        shows("已发现并分析未完成记录，已加入报告。")
        click("知道了")
        compose.onNodeWithText("已发现并分析未完成记录，已加入报告。").assertDoesNotExist()
    }

    @Test
    fun aStartThatTheServiceNeverConfirmsFailsAfterTenSeconds() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        click("开始记录")
        shows("正在启动录音…")
        // No service intent is delivered, so nothing confirms the start; 11 seconds of looper time
        // passes the 10-second limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        shows("录音服务启动超时，请确认麦克风权限和系统录音状态后重试。")
        shows("开始记录")
    }

    @Test
    fun settingsControlsReachTheRepository() {
        val (record, _) = saveNight()
        clickTab("设置")
        click("深色")
        click("高：记录更轻的声音")
        click("管理")
        // onNode needs exactly one toggleable node on this page.
        compose.onNode(isToggleable()).performClick()
        click("2 GB")
        click("自动删除最早的音频")
        click("清理全部完整录音")
        compose.waitForIdle()
        val settings = repository.getSettings()
        assertEquals(AppThemeMode.DARK, settings.themeMode)
        assertEquals(RecognitionSensitivity.HIGH, settings.recognitionSensitivity)
        assertTrue(settings.keepRawAudio)
        // "2 GB" is stored as 2 × 1024 = 2048 MB.
        assertEquals(2048, settings.storageLimitMb)
        assertEquals(StorageStrategy.AUTO_DELETE_OLDEST, settings.storageStrategy)
        assertFalse(File(record.audioPath!!).exists())

        click("返回设置")
        click("详情")
        shows("麦克风权限：未授权")
        click("应用设置")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
        click("电池设置")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
        // Granted only now, so the recheck must read the new permission from the system.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("重新检查")
        shows("麦克风权限：已授权")
        click("返回设置")
        click("进入")
        shows("隐私说明")
    }

    @Test
    fun clearDialogClearsAllAudioOnlyWhenConfirmed() {
        val (record, clip) = saveNight()
        // The WAV that playing the full recording leaves in the cache.
        val cachedWav = File(app.cacheDir, "raw_playback/night.wav")
        // Places the WAV that playing the full recording would leave, so clearing must remove
        // cached playback files too.
        WavAudioWriter.writeMono16Bit(cachedWav, ShortArray(16_000))
        clickTab("设置")
        click("清理录音")
        shows("清理全部录音？")
        // Cancelling must leave every file in place.
        compose.onNodeWithText("取消").performClick()
        assertTrue(File(clip.path).exists())
        click("清理录音")
        compose.onNodeWithText("确认清理").performClick()
        compose.waitForIdle()
        waitFor { !File(clip.path).exists() && !File(record.audioPath!!).exists() && !cachedWav.exists() }
        assertTrue(repository.getSegments(record.id).isEmpty())
    }

    @Test
    fun updatePageInstallsTheDownloadedFile() {
        val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(2_000) { 7 }) }
        // Needs python3 on the PATH and the script under the working directory; the stub serves
        // this APK with version code 9.
        val server = ProcessBuilder("python3", "stubs/update_server.py", apk.path, "--version-code", "9", "--version-name", "0.2.0").start()
        try {
            // The server's first output line is taken as the update address.
            System.setProperty(AppUpdateManager.URL_PROPERTY, server.inputStream.bufferedReader().readLine())
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            clickTab("设置")
            click("查看")
            click("检查更新")
            waitUntilShown("发现新版本 0.2.0")
            // Dismisses the result dialog so the page's buttons can be reached.
            compose.onNodeWithText("知道了").performClick()
            click("下载")
            waitUntilShown("更新包下载完成")
            compose.onNodeWithText("知道了").performClick()
            click("安装")
        } finally {
            // Runs even when a step fails, so the server process never outlives the test.
            server.destroy()
        }
        // Installing must open the APK through the FileProvider as a content URI with read
        // permission granted.
        val install = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content", install.data!!.scheme)
        assertEquals("com.bratenia.fileprovider", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    /**
     * Unlike waitFor, also idles the main looper each turn, so results posted back from background
     * work reach the screen.
     */
    private fun waitUntilShown(text: String) {
        val deadline = System.currentTimeMillis() + 20_000L
        while (compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < deadline) { "never shown: $text" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun supportPageSavesTheRewardQrToTheGallery() {
        clickTab("设置")
        click("支持作者")
        compose.onNodeWithContentDescription("支付宝打赏二维码").assertExists()
        compose.onNodeWithText("保存").performClick()
        shows("保存二维码")
        val image = ByteArrayOutputStream()
        // Receives the bytes written to the first inserted image URI, so the saved PNG can be
        // checked in memory.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), image)
        // The last "保存" match is the confirm dialog's button, not the page's.
        compose.onAllNodesWithText("保存").onLast().performClick()
        assertTrue(image.size() > 0)
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals("bratenia_reward_qr.png", insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backReturnsToTheRecordTab() {
        clickTab("设置")
        shows("主题设置")
        // Back from another tab returns to the Record tab; the activity must stay open.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        shows("开始记录")
        assertNotNull(compose.activity)
    }
}
