/*
 * Runs SleepRecordingService end to end under Robolectric with a scripted microphone.
 * ShadowAudioRecord's source plays a quiet room, then snore pulses, then quiet again. The service
 * is started and stopped by intents while the test thread polls the repository until the service's
 * results appear. The checks then cover the saved record, its points and snore clips, the raw PCM
 * file, and the cleared active state. A second test starts without microphone permission and
 * expects only a notice.
 */
package com.bratenia.audio

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.bratenia.data.AudioEventType
import com.bratenia.data.SleepRepository
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class SleepRecordingServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The repository is built on the same application context the service runs in, so the
     * assertions read whatever is stored under it.
     */
    private val repository = SleepRepository(app)

    @After
    fun clearMicrophone() = ShadowAudioRecord.clearSource()

    @Test
    fun startThenStopSavesTheNightWithItsSnoreClips() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Raw audio is kept so that the PCM file checked at the end is written.
        repository.setKeepRawAudio(true)
        // 480 + 90 + 10 = 580 seconds of audio.
        val seconds = feedMicrophone(quietSeconds = 8 * 60, snoreSeconds = 90, trailingQuietSeconds = 10)
        // create and startCommand run onCreate and onStartCommand, with start id 1.
        val service = Robolectric.buildService(SleepRecordingService::class.java, intent(SleepRecordingService.ACTION_START))
            .create().startCommand(0, 1)
        // The active id exists right after the start command, before the audio has been consumed.
        val recordId = repository.getActiveRecordingId()!!
        assertTrue(SleepRecordingService.isServiceBusy(recordId))
        // Recording runs off the test thread, so the test polls until there is one point per
        // second of audio: 580 points.
        waitFor { repository.getActiveStats().pointCount == seconds.toLong() }

        // The stop intent goes to the same service instance, with start id 2.
        service.withIntent(intent(SleepRecordingService.ACTION_STOP)).startCommand(0, 2)
        waitFor { repository.getActiveRecordingId() == null }
        // Running pending main-looper work lets anything the stop posted there finish before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()

        val record = repository.getRecords().single()
        assertEquals(recordId, record.id)
        // The end time follows the audio's length rather than the wall clock: 580 × 1 000 ms after
        // the start.
        assertEquals(record.startTime + seconds * 1000L, record.endTime)
        assertEquals(seconds, record.dataPointCount)
        assertEquals(seconds, repository.getPoints(record.id).size)
        val clips = repository.getSegments(record.id)
        assertTrue(clips.isNotEmpty() && clips.all { it.type == AudioEventType.SNORE })
        assertEquals(clips.size, record.snoreCount)
        // Events count only once the onset tracker saw sleep: after the quiet eight minutes.
        assertTrue(clips.first().startTime >= record.startTime + 8 * 60_000L)
        // Each clip is larger than a bare 44-byte WAV header and lies in a directory named
        // segments.
        assertTrue(clips.all { File(it.path).length() > 44L && File(it.path).parentFile!!.name == "segments" })
        // The raw file holds 32 000 bytes per second of audio, so 580 s makes 18 560 000 bytes.
        assertEquals(seconds * 32_000L, File(record.audioPath!!).length())
        assertTrue(File(record.audioPath!!).name.matches(Regex("sleep_\\d{8}_\\d{6}\\.pcm")))
        assertNull(repository.getActiveRecordingStart())
        assertFalse(SleepRecordingService.isServiceBusy(recordId))
    }

    @Test
    fun startWithoutMicrophonePermissionLeavesANotice() {
        // No permission is granted in this test, so RECORD_AUDIO is missing.
        Robolectric.buildService(SleepRecordingService::class.java, intent(SleepRecordingService.ACTION_START))
            .create().startCommand(0, 1)
        assertNull(repository.getActiveRecordingId())
        assertNotNull(repository.consumeRecordingNotice())
        assertTrue(repository.getRecords().isEmpty())
    }

    private fun intent(action: String) = Intent(app, SleepRecordingService::class.java).setAction(action)

    /**
     * Polls every 20 ms for up to 60 s; check fails the test with an IllegalStateException once
     * the deadline passes.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000L
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** A quiet room, then snore-like pulses (200 Hz, half a second in each second), then quiet again. */
    private fun feedMicrophone(quietSeconds: Int, snoreSeconds: Int, trailingQuietSeconds: Int): Int {
        // The script uses the analyzer's rate, so its sample counts match the service's seconds.
        val rate = SleepAnalyzer.SAMPLE_RATE
        val total = (quietSeconds + snoreSeconds + trailingQuietSeconds).toLong() * rate
        // The snore span is given in sample indices, not seconds.
        val snoreRange = quietSeconds.toLong() * rate until (quietSeconds + snoreSeconds).toLong() * rate
        // Shared across reads, so each read continues where the last one stopped.
        var position = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Once all samples are delivered, count is 0 and every later read returns 0.
                val count = minOf(sizeInShorts.toLong(), total - position).toInt()
                repeat(count) { i ->
                    val index = position + i
                    // The quiet room has amplitude 40. Because the quiet lead-in is a whole number
                    // of seconds, index % rate lines the loud half up with the start of each
                    // second.
                    val level = when {
                        index !in snoreRange -> 40.0
                        index % rate < rate / 2 -> 3_000.0
                        else -> 300.0
                    }
                    audioData[offsetInShorts + i] = (level * sin(2 * PI * 200 * index / rate)).toInt().toShort()
                }
                position += count
                return count
            }
        })
        // The total in seconds, which is the number of data points the first test expects.
        return quietSeconds + snoreSeconds + trailingQuietSeconds
    }
}
