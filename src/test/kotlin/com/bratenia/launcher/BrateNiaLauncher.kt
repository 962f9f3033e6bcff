/*
 * Drives the whole app under Robolectric: it grants the permissions, plays a WAV into the emulated
 * microphone, taps through the Record tab and screenshots the final screen. The flow is strictly
 * ordered: the microphone source is set before Start is tapped, and each button press is followed
 * by deliverServiceIntents so the service actually receives the start or stop intent. The single
 * ServiceController kept in a field lets the stop intent reach the same service instance that is
 * recording. Without the WAV property, only the screenshot is taken.
 */
package com.bratenia.launcher

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.bratenia.MainActivity
import com.bratenia.audio.SleepRecordingService
import com.bratenia.data.SleepRepository
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Runs the app under Robolectric, which plays the phone: it starts and resumes MainActivity, hands
 * every service intent that the app sends to SleepRecordingService, plays the WAV file named by
 * -Dbratenia.wav (16 kHz mono 16-bit) into the microphone, and writes target/bratenia-screen.png.
 * With a WAV it taps Start as the user would and, once the file has been heard, long-presses Stop.
 * Not part of `mvn test`: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrateNiaLauncher {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private var service: ServiceController<SleepRecordingService>? = null

    @Test
    fun run() {
        // Granting both permissions up front keeps the app from asking at runtime, since no dialog
        // can be answered here.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        System.getProperty("bratenia.wav")?.let { path ->
            val seconds = feedMicrophone(File(path))
            // The microphone is already loaded, so the service reads the file as soon as it
            // starts.
            compose.onNodeWithText("开始记录").performClick()
            deliverServiceIntents()
            val repository = SleepRepository(app)
            // The wait ends once the stored points cover every whole second of the file, which
            // means the whole input has been consumed.
            waitFor { repository.getActiveStats().pointCount >= seconds }
            // The Record tab refreshes once a second; once it shows the night, the user's long press stops it.
            compose.waitUntil(10_000L) {
                compose.onAllNodesWithText("$seconds 个采样点", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            // The stop label may sit below the fold, so the scrollable container is scrolled to it
            // before the long press.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("醒后长按停止"))
            compose.onNodeWithText("醒后长按停止").performTouchInput { longClick() }
            deliverServiceIntents()
            // The active recording id becomes null only after the service has finished saving the
            // night.
            waitFor { repository.getActiveRecordingId() == null }
            // Two seconds of main-looper time let the UI pick up the saved night before the
            // records are listed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            println("Saved nights: " + repository.getRecords().joinToString { "${it.id} (${it.dataPointCount} s, ${it.segmentCount} clips)" })
        }
        compose.waitForIdle()
        val view = compose.activity.window.decorView.rootView
        // Native graphics mode makes this draw real pixels, so the PNG shows the actual layout.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/bratenia-screen.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to $png")
    }

    /**
     * Drains every queued service intent. The controller is built and created only on the first
     * intent and reused after that, so a stop reaches the running instance rather than a fresh
     * one.
     */
    private fun deliverServiceIntents() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            service = (service ?: Robolectric.buildService(SleepRecordingService::class.java, intent).create())
                .withIntent(intent).startCommand(0, 1)
        }
    }

    /**
     * There is no deadline: the loop returns only when the condition holds. Each pass idles the
     * main looper so posted work can run.
     */
    private fun waitFor(condition: () -> Boolean) {
        while (!condition()) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Plays the WAV's samples into the microphone, then ends the input; returns its whole seconds. */
    private fun feedMicrophone(wav: File): Long {
        val bytes = wav.readBytes()
        // Offset 12 skips the RIFF header. Each chunk is then passed over by its 8-byte
        // id-and-size header plus its little-endian size, until the data chunk is reached.
        var offset = 12
        while (String(bytes, offset, 4, Charsets.US_ASCII) != "data") {
            offset += 8 + ByteBuffer.wrap(bytes, offset + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
        }
        val data = ByteBuffer.wrap(bytes, offset + 8, bytes.size - offset - 8).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Once the buffer is used up this returns 0, which is how the input ends.
                val count = minOf(sizeInShorts, data.remaining())
                data.get(audioData, offsetInShorts, count)
                return count
            }
        })
        // This is computed before anything is read, so it counts every sample. At 16,000 mono
        // samples a second, 57,600,000 shorts give 3,600.
        return data.remaining() / 16_000L
    }
}
