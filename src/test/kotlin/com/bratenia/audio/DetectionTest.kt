/*
 * Checks each stage of audio detection on synthetic input. SleepAnalyzer scores snore, silence and
 * noise windows, and AudioEventDecisionEngine with EventClassifier is fed one decision per second.
 * The tests also cover the engine's snore gate against a learned quiet baseline,
 * SleepOnsetTracker's sleep start and wake, the margins in selectYamnetEvent, and the header
 * WavAudioWriter writes. Signals come from the companion helpers, and the noise uses a fixed seed,
 * so every run sees the same samples. The engine, classifier and tracker keep state between calls,
 * so the order of calls inside each test is part of what is checked.
 */
package com.bratenia.audio

import com.bratenia.data.AudioEventType
import com.bratenia.data.RecognitionSensitivity
import com.bratenia.data.SleepDataPoint
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric like the rest, so that no Android class is first loaded outside its sandbox.
@RunWith(RobolectricTestRunner::class)
class DetectionTest {
    /**
     * A fresh directory per test, removed afterwards; only the WAV test writes into it.
     */
    @get:Rule
    val temp = TemporaryFolder()

    private val medium = RecognitionSensitivity.MEDIUM

    @Test
    fun analyzerTellsSnoreSilenceAndLoudNoiseApart() {
        // Windows of 1 s and 3 s at 16 000 samples a second; the asserted frequency range brackets
        // the 200 Hz tone of snorePulses.
        val snore = SleepAnalyzer.analyzeDualWindow(snorePulses(1), snorePulses(3), 0L, medium)
        assertEquals(listOf(AudioEventType.SNORE), snore.eventTypes())
        assertTrue(snore.frequency in 55f..460f)

        // All-zero windows of the same lengths must give no event and exactly 0 dB.
        val silence = SleepAnalyzer.analyzeDualWindow(ShortArray(16_000), ShortArray(48_000), 0L, medium)
        assertEquals(emptyList<AudioEventType>(), silence.eventTypes())
        assertEquals(0f, silence.decibel)

        // Near-full-scale noise, with the same array passed as both the short and the long window.
        val burst = noise(16_000, 32_000)
        assertTrue(SleepAnalyzer.analyzeDualWindow(burst, burst, 0L, medium).decibel > 80f)
        // The score and selection steps are called on their own here, apart from
        // analyzeDualWindow.
        val scores = SleepAnalyzer.computeDualWindowScores(burst, burst, medium)
        assertEquals(AudioEventType.LOUD_NOISE, SleepAnalyzer.selectBestEventFromScores(scores))
    }

    @Test
    fun engineAndClassifierEnterAndReleaseASnore() {
        val engine = AudioEventDecisionEngine()
        val classifier = EventClassifier()
        val snore = snorePulses(1) to snorePulses(3)
        val silence = ShortArray(16_000) to ShortArray(48_000)
        // Every second gets the same pair of windows, and timestamps step by 1 000 ms. SNORE is
        // first reported at 3 000 ms, the fourth snore window. Candidates stop at 4 000 ms, so 4
        // 000 and 5 000 still report SNORE and 6 000 is the first null.
        val events = (0..7).map { second ->
            val (short, long) = if (second < 4) snore else silence
            val scores = SleepAnalyzer.computeDualWindowScores(short, long, medium)
            // With no model inference the snore seconds fall back to rules. hasActiveSnore reads
            // the classifier before this second's classify call, so the engine sees the state left
            // by the previous second.
            val decision = engine.decide(
                modelInference = null,
                heuristicScores = scores,
                heuristicEvent = SleepAnalyzer.selectBestEventFromScores(scores),
                features = SleepAnalyzer.extractFeatures(short),
                sensitivity = medium,
                hasActiveSnore = classifier.hasActiveSnore(),
                nowMillis = second * 1_000L
            )
            assertEquals(if (second < 4) AudioDecisionReason.RULE_FALLBACK else AudioDecisionReason.NO_EVENT, decision.reason)
            classifier.classify(decision, second * 1_000L)
        }
        // Entry needs 3 s and four fresh windows; release needs 2 s without a candidate.
        assertEquals(listOf(null, null, null, AudioEventType.SNORE, AudioEventType.SNORE, AudioEventType.SNORE, null, null), events)
    }

    @Test
    fun snoreGateRefusesASnoreThatDoesNotStandAboveTheQuietRoom() {
        val engine = AudioEventDecisionEngine()
        // Heuristic scores are emptied and heuristicEvent is null, so only the model result and
        // the features can decide. The third model value is 0.8 only when an event is given.
        fun decide(volume: Float, decibel: Float, event: AudioEventType?): AudioEventDecision {
            val result = YamnetEventResult(event, 0.8f, if (event == null) 0f else 0.8f, 0f, 0f, 0f)
            return engine.decide(
                modelInference = YamnetInference(result, analyzedAt = 0L, isFresh = true),
                heuristicScores = DualWindowScores.EMPTY,
                heuristicEvent = null,
                features = AudioFeatures(volume, 120f, decibel),
                sensitivity = medium,
                hasActiveSnore = false,
                nowMillis = 0L
            )
        }
        // Below the sensitivity's own level the snore never passes.
        assertFalse(decide(300f, 40f, AudioEventType.SNORE).snoreGate!!.absolutePassed)
        // Before the baseline is learned, a level that passes is enough.
        assertEquals(AudioEventType.SNORE, decide(1_000f, 57f, AudioEventType.SNORE).candidate)
        // Ten non-event windows at 55 dB are enough for the gate to report its baseline ready, as
        // asserted below.
        repeat(10) { decide(900f, 55f, null) }
        // The same 57 dB snore that passed before the baseline now stands only 2 dB above the 55
        // dB room and is refused.
        val refused = decide(1_000f, 57f, AudioEventType.SNORE)
        assertNull(refused.candidate)
        assertEquals(AudioDecisionReason.MODEL_SNORE_REJECTED_NO_EVENT, refused.reason)
        assertTrue(refused.snoreGate!!.baselineReady && refused.snoreGate!!.absolutePassed)
        assertTrue(refused.modelCandidateRejected)
        // At 68 dB the snore stands 13 dB above the baseline and is accepted.
        val accepted = decide(3_000f, 68f, AudioEventType.SNORE)
        assertEquals(AudioEventType.SNORE, accepted.candidate)
        assertEquals(AudioDecisionReason.MODEL_SNORE_ACCEPTED, accepted.reason)
        // Resetting drops the learned baseline, so the 57 dB snore passes again.
        engine.reset()
        assertEquals(AudioEventType.SNORE, decide(1_000f, 57f, AudioEventType.SNORE).candidate)
    }

    @Test
    fun onsetTrackerOpensOnSustainedSnoreAndClosesOnWake() {
        val tracker = SleepOnsetTracker()
        val minute = 60_000L
        // talking is the opposite of snoring, so every non-snore point is a talking point.
        fun point(at: Long, snoring: Boolean) =
            SleepDataPoint(at, volume = 900f, frequency = 120f, decibel = 50f, isSnoring = snoring, isTalking = !snoring)
        // Snoring from the start counts only after the first 8 minutes, and needs 30 s of it.
        for (at in 0L..(8 * minute + 25_000L) step 5_000L) assertFalse(tracker.observe(point(at, true), 0L))
        // At 8 min 30 s the tracker has 30 s of snoring after the 8-minute mark, and the start is
        // dated back to 8 min.
        assertTrue(tracker.observe(point(8 * minute + 30_000L, true), 0L))
        assertEquals(8 * minute, tracker.sleepStartedAt)
        assertTrue(tracker.eventsAllowedAt(8 * minute))
        // The boundary is exact: events are allowed from the start millisecond, not 1 ms before.
        assertFalse(tracker.eventsAllowedAt(8 * minute - 1))
        // Five minutes of talking is a wake; the interval ends at the first waking sample.
        val wakeStart = 9 * minute
        // Talking from 9 min keeps observe true for the first five minutes of samples, 5 s apart.
        for (at in wakeStart until wakeStart + 5 * minute step 5_000L) assertTrue(tracker.observe(point(at, false), 0L))
        // The sample at 14 min completes five minutes of talking and ends the sleep.
        assertFalse(tracker.observe(point(wakeStart + 5 * minute, false), 0L))
        assertEquals(1, tracker.wakeCount)
        // Asked at 20 min, the duration still stops at the first waking sample: 9 min minus 8 min
        // is 60 000 ms.
        assertEquals(wakeStart - 8 * minute, tracker.sleepDurationMillis(20 * minute))
        assertFalse(tracker.eventsAllowedAt(wakeStart))
    }

    @Test
    fun yamnetSelectionOverridesMovementAndNoise() {
        // Every score defaults to zero, so each call sets only the scores under test.
        fun select(snore: Float = 0f, talking: Float = 0f, movement: Float = 0f, noise: Float = 0f) =
            selectYamnetEvent(snore, talking, movement, noise, medium)
        // Snore and movement both at 0.3 give no event at medium sensitivity.
        assertNull(select(snore = 0.3f, movement = 0.3f))
        // Movement within 0.25 of a passing snore reports snore.
        assertEquals(AudioEventType.SNORE, select(snore = 0.4f, movement = 0.6f))
        // Movement at 0.7 is 0.3 above the 0.4 snore, beyond the 0.25 margin, so movement wins.
        assertEquals(AudioEventType.MOVEMENT, select(snore = 0.4f, movement = 0.7f))
        // Noise that a human event nearly matches gives way to it.
        assertEquals(AudioEventType.TALKING, select(talking = 0.53f, noise = 0.6f))
        // Talking 0.1 below the noise is too far behind, while 0.07 below was close enough, so the
        // margin lies between those two gaps.
        assertEquals(AudioEventType.LOUD_NOISE, select(talking = 0.5f, noise = 0.6f))
    }

    @Test
    fun wavWriterWritesA16BitMonoHeader() {
        val file = File(temp.root, "clip.wav")
        // 100 samples running from -50 to 49.
        WavAudioWriter.writeMono16Bit(file, ShortArray(100) { (it - 50).toShort() })
        val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // A 44-byte header plus 100 samples of 2 bytes gives 244 bytes.
        assertEquals(244, bytes.capacity())
        assertEquals("RIFF", String(file.readBytes(), 0, 4, Charsets.US_ASCII))
        // The RIFF size counts everything after its first 8 bytes: 244 - 8 = 236.
        assertEquals(236, bytes.getInt(4))
        assertEquals("WAVEfmt ", String(file.readBytes(), 8, 8, Charsets.US_ASCII))
        // The standard WAV fields at offsets 20, 22, 24 and 28 are PCM format, one channel, the
        // sample rate, and the byte rate 16 000 × 2 = 32 000.
        assertEquals(1, bytes.getShort(20).toInt())
        assertEquals(1, bytes.getShort(22).toInt())
        assertEquals(16_000, bytes.getInt(24))
        assertEquals(32_000, bytes.getInt(28))
        // The data chunk holds 200 bytes, and its first sample at offset 44 is -50.
        assertEquals(200, bytes.getInt(40))
        assertEquals(-50, bytes.getShort(44).toInt())
    }

    companion object {
        /** A 200 Hz tone breathing in and out: 0.5 s loud, 0.5 s quiet, each second. */
        fun snorePulses(seconds: Int, amplitude: Double = 3_000.0): ShortArray = ShortArray(16_000 * seconds) { index ->
            val inBreath = (index % 16_000) < 8_000
            // The quiet half keeps a tenth of the level: 300 at the default amplitude.
            val level = if (inBreath) amplitude else amplitude * 0.1
            (level * sin(2 * PI * 200 * index / 16_000)).toInt().toShort()
        }

        fun noise(size: Int, amplitude: Int): ShortArray {
            // A fixed seed makes the noise the same on every run.
            val random = Random(7)
            // The clamp keeps values inside the short range before toShort, which would otherwise
            // wrap larger amplitudes.
            return ShortArray(size) { random.nextInt(-amplitude, amplitude).coerceIn(-32_767, 32_767).toShort() }
        }
    }
}
