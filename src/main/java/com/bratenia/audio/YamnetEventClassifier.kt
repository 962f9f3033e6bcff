/*
 * Classifies short audio clips into sleep-related event types with a TensorFlow Lite YAMNet model
 * loaded from app assets, returning per-category scores and an optional chosen event. createOrNull
 * loads the model and a CSV class map, then classify turns samples into a fixed-length float
 * waveform, runs the interpreter, keeps each class's peak score across output frames and reduces
 * named label groups to four category scores. selectYamnetEvent applies per-sensitivity thresholds
 * and margins to pick the event. Load or inference failures are logged and yield null or an empty
 * result, so callers can rely on rule-based detection instead.
 */
package com.bratenia.audio

import android.content.Context
import android.util.Log
import com.bratenia.data.AudioEventType
import com.bratenia.data.RecognitionSensitivity
import java.io.Closeable
import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.tensorflow.lite.Interpreter

class YamnetEventClassifier private constructor(
    private val interpreter: Interpreter,
    private val labels: List<YamnetLabel>
) : Closeable {
    private val inputShape = interpreter.getInputTensor(0).shape()
    private val outputShape = interpreter.getOutputTensor(0).shape()
    /**
     * The model's last input dimension sets the waveform length; a nonpositive dimension is
     * clamped to 1 and an empty shape falls back to DEFAULT_SAMPLE_COUNT.
     */
    private val requiredSamples = inputShape.lastOrNull()?.coerceAtLeast(1) ?: DEFAULT_SAMPLE_COUNT
    private val classCount = outputShape.lastOrNull()?.coerceAtLeast(1) ?: labels.size
    /**
     * Frames are the product of all output dimensions except the class axis, each clamped to at
     * least 1, so a [3, N] output gives 3 frames and a one-dimensional output gives 1.
     */
    private val outputFrameCount = outputShape.dropLast(1).fold(1) { accumulator, dimension ->
        accumulator * dimension.coerceAtLeast(1)
    }.coerceAtLeast(1)

    fun classify(samples: ShortArray, sensitivity: RecognitionSensitivity): YamnetEventResult {
        // Empty input returns the empty result before any inference.
        if (samples.isEmpty()) return YamnetEventResult.EMPTY
        val waveform = buildWaveform(samples)
        // A fresh frame-by-class buffer is allocated on each call for the interpreter to write
        // into.
        val output = Array(outputFrameCount) { FloatArray(classCount) }

        runCatching {
            when (inputShape.size) {
                // A one-dimensional input takes the flat waveform; any other rank gets it wrapped
                // as a batch of one.
                1 -> interpreter.run(waveform, output)
                else -> interpreter.run(arrayOf(waveform), output)
            }
        }.onFailure { throwable ->
            Log.w(TAG, "YAMNet inference failed; falling back to rules", throwable)
            // This return exits classify itself, so a failed run never reaches scoring.
            return YamnetEventResult.EMPTY
        }

        val aggregated = aggregateScores(output)
        // Each category score is the highest aggregated score among its member labels, or 0 when
        // none of them match.
        val snoreScore = aggregated.maxScore(SNORE_LABELS)
        val talkingScore = aggregated.maxScore(TALKING_LABELS)
        val movementScore = aggregated.maxScore(MOVEMENT_LABELS)
        val noiseScore = aggregated.maxScore(NOISE_LABELS)
        val detectedEvent = chooseEvent(
            snoreScore = snoreScore,
            talkingScore = talkingScore,
            movementScore = movementScore,
            noiseScore = noiseScore,
            sensitivity = sensitivity
        )
        val confidence = when (detectedEvent) {
            AudioEventType.SNORE -> snoreScore
            AudioEventType.TALKING -> talkingScore
            AudioEventType.MOVEMENT -> movementScore
            AudioEventType.LOUD_NOISE -> noiseScore
            // With no event chosen, confidence still reports the strongest category score.
            null -> maxOf(snoreScore, talkingScore, movementScore, noiseScore)
        }
        return YamnetEventResult(
            event = detectedEvent,
            confidence = confidence,
            snoreScore = snoreScore,
            talkingScore = talkingScore,
            movementScore = movementScore,
            noiseScore = noiseScore
        )
    }

    override fun close() {
        interpreter.close()
    }

    // Uses the most recent samples and left-pads with silence up to the model's input length.
    private fun buildWaveform(samples: ShortArray): FloatArray {
        val output = FloatArray(requiredSamples)
        val copied = minOf(requiredSamples, samples.size)
        // With requiredSamples 15600, 10000 samples are copied from offset 0 into positions 5600
        // onward, while 20000 samples skip the first 4400 and fill the whole array.
        val sourceOffset = (samples.size - copied).coerceAtLeast(0)
        val destinationOffset = requiredSamples - copied
        for (index in 0 until copied) {
            // Dividing by Short.MAX_VALUE scales samples to roughly -1..1; the minimum short maps
            // slightly below -1.
            output[destinationOffset + index] = samples[sourceOffset + index] / Short.MAX_VALUE.toFloat()
        }
        return output
    }

    private fun aggregateScores(output: Array<FloatArray>): FloatArray {
        // Capping at the label count keeps every aggregated slot backed by a label; each slot ends
        // as that class's maximum over all frames, starting from 0 so negative scores read as 0.
        val maxClasses = minOf(classCount, labels.size)
        val aggregated = FloatArray(maxClasses)
        for (frame in output) {
            val frameClasses = minOf(frame.size, maxClasses)
            for (index in 0 until frameClasses) {
                aggregated[index] = maxOf(aggregated[index], frame[index])
            }
        }
        return aggregated
    }

    private fun FloatArray.maxScore(names: Set<String>): Float {
        var max = 0f
        // Scores are matched to labels by list position, so position i in the sorted label list is
        // treated as class i.
        for (index in 0 until minOf(size, labels.size)) {
            if (labels[index].normalizedName in names) {
                max = maxOf(max, this[index])
            }
        }
        return max
    }

    private fun chooseEvent(
        snoreScore: Float,
        talkingScore: Float,
        movementScore: Float,
        noiseScore: Float,
        sensitivity: RecognitionSensitivity
    ): AudioEventType? = selectYamnetEvent(
        snoreScore = snoreScore,
        talkingScore = talkingScore,
        movementScore = movementScore,
        noiseScore = noiseScore,
        sensitivity = sensitivity
    )

    companion object {
        private const val MODEL_FILE = "yamnet.tflite"
        private const val LABEL_FILE = "yamnet_class_map.csv"
        private const val TAG = "YamnetEventClassifier"
        private const val DEFAULT_SAMPLE_COUNT = 15_600

        private val SNORE_LABELS = setOf(
            "snoring",
            "snort"
        )
        private val TALKING_LABELS = setOf(
            "speech",
            "male speech, man speaking",
            "female speech, woman speaking",
            "child speech, kid speaking",
            "conversation",
            "narration, monologue",
            "babbling",
            "whispering"
        )
        private val NOISE_LABELS = setOf(
            "noise",
            "environmental noise",
            "sound effect",
            "bang",
            "clatter",
            "thump, thud",
            "knock",
            "slam",
            "crack",
            "smash, crash"
        )
        private val MOVEMENT_LABELS = setOf(
            "shuffle",
            "rustle",
            "zipper (clothing)",
            "squeak",
            "creak",
            "scratch",
            "scratching (performance technique)"
        )

        fun createOrNull(context: Context): YamnetEventClassifier? {
            return runCatching {
                // Any exception while building the interpreter or reading labels is logged and
                // turned into null.
                val options = Interpreter.Options().setNumThreads(2)
                YamnetEventClassifier(
                    interpreter = Interpreter(loadModel(context, MODEL_FILE), options),
                    labels = loadLabels(context, LABEL_FILE)
                )
            }.onFailure { throwable ->
                Log.w(TAG, "YAMNet is unavailable; using rule-based detection only", throwable)
            }.getOrNull()
        }

        private fun loadModel(context: Context, assetName: String): MappedByteBuffer {
            // The model is mapped read-only from the asset's offset and length. The mapping stays
            // valid after the stream and the asset descriptor are closed.
            context.assets.openFd(assetName).use { descriptor ->
                FileInputStream(descriptor.fileDescriptor).use { stream ->
                    return stream.channel.map(
                        FileChannel.MapMode.READ_ONLY,
                        descriptor.startOffset,
                        descriptor.declaredLength
                    )
                }
            }
        }

        private fun loadLabels(context: Context, assetName: String): List<YamnetLabel> {
            // The first CSV line is skipped as a header; rows need an integer in column 0 and a
            // non-blank name in column 2, other rows are dropped, and the rest are ordered by
            // index.
            return context.assets.open(assetName).bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines
                    .drop(1)
                    .mapNotNull { line ->
                        val values = parseCsvLine(line)
                        val index = values.getOrNull(0)?.toIntOrNull()
                        val displayName = values.getOrNull(2)?.takeIf { it.isNotBlank() }
                        if (index != null && displayName != null) YamnetLabel(index, displayName) else null
                    }
                    .sortedBy { it.index }
                    .toList()
            }
        }

        private fun parseCsvLine(line: String): List<String> {
            val values = mutableListOf<String>()
            val current = StringBuilder()
            var quoted = false
            var index = 0
            while (index < line.length) {
                val char = line[index]
                when {
                    // Inside quotes a doubled quote stands for one literal quote, so both
                    // characters are consumed.
                    char == '"' && quoted && line.getOrNull(index + 1) == '"' -> {
                        current.append('"')
                        index += 1
                    }
                    char == '"' -> quoted = !quoted
                    char == ',' && !quoted -> {
                        values += current.toString()
                        current.clear()
                    }
                    else -> current.append(char)
                }
                index += 1
            }
            // The last field is always appended, so an empty line yields one empty value and a
            // trailing comma yields a final empty value; a line reading 3,id,"a, b" yields 3, id
            // and a, b.
            values += current.toString()
            return values
        }
    }
}

internal fun selectYamnetEvent(
    snoreScore: Float,
    talkingScore: Float,
    movementScore: Float,
    noiseScore: Float,
    sensitivity: RecognitionSensitivity
): AudioEventType? {
    // Only categories at or above their sensitivity threshold compete, ordered from highest score;
    // the sort is stable, so ties keep the order SNORE, TALKING, MOVEMENT, LOUD_NOISE.
    val candidates = listOf(
        AudioEventType.SNORE to snoreScore,
        AudioEventType.TALKING to talkingScore,
        AudioEventType.MOVEMENT to movementScore,
        AudioEventType.LOUD_NOISE to noiseScore
    ).filter { (eventType, score) ->
        score >= yamnetThresholdFor(eventType, sensitivity)
    }
        .sortedByDescending { it.second }

    if (candidates.isEmpty()) return null
    val topCandidate = candidates.first()
    val secondCandidate = candidates.getOrNull(1)
    val snoreCandidate = candidates.firstOrNull { it.first == AudioEventType.SNORE }

    // When movement wins but the snoring score is within the movement margin,
    // report the event as snoring.
    if (
        topCandidate.first == AudioEventType.MOVEMENT &&
        snoreCandidate != null &&
        topCandidate.second < snoreCandidate.second + YAMNET_MOVEMENT_SNORE_MARGIN
    ) {
        // At MEDIUM, movement 0.50 and snore 0.40 both pass their thresholds, and 0.50 < 0.40 +
        // 0.25, so snoring is reported; snoring must pass its own threshold for this to apply.
        return AudioEventType.SNORE
    }

    // At MEDIUM, noise 0.60 and talking 0.55 both pass, and 0.55 >= 0.60 - 0.08, so TALKING is
    // returned instead of LOUD_NOISE.
    return if (
        topCandidate.first == AudioEventType.LOUD_NOISE &&
        secondCandidate != null &&
        secondCandidate.first != AudioEventType.LOUD_NOISE &&
        secondCandidate.second >= topCandidate.second - YAMNET_HUMAN_EVENT_MARGIN
    ) {
        // When the runner-up score is nearly as strong as loud noise, prefer
        // that more specific category over the generic loud-noise bucket.
        secondCandidate.first
    } else {
        topCandidate.first
    }
}

/**
 * Each step up in sensitivity lowers every threshold, and at each level loud noise needs the
 * highest score.
 */
internal fun yamnetThresholdFor(
    eventType: AudioEventType,
    sensitivity: RecognitionSensitivity
): Float = when (sensitivity) {
    RecognitionSensitivity.LOW -> when (eventType) {
        AudioEventType.SNORE -> 0.46f
        AudioEventType.TALKING -> 0.50f
        AudioEventType.MOVEMENT -> 0.46f
        AudioEventType.LOUD_NOISE -> 0.55f
    }
    RecognitionSensitivity.MEDIUM -> when (eventType) {
        AudioEventType.SNORE -> 0.32f
        AudioEventType.TALKING -> 0.38f
        AudioEventType.MOVEMENT -> 0.34f
        AudioEventType.LOUD_NOISE -> 0.45f
    }
    RecognitionSensitivity.HIGH -> when (eventType) {
        AudioEventType.SNORE -> 0.24f
        AudioEventType.TALKING -> 0.28f
        AudioEventType.MOVEMENT -> 0.28f
        AudioEventType.LOUD_NOISE -> 0.35f
    }
}

/**
 * These margins are score differences selectYamnetEvent uses to override the top-scoring
 * candidate.
 */
private const val YAMNET_HUMAN_EVENT_MARGIN = 0.08f
private const val YAMNET_MOVEMENT_SNORE_MARGIN = 0.25f
