package com.bratenia.audio

import com.bratenia.data.RecognitionSensitivity

/**
 * Guards the model's snore label against a steady room noise: it learns the room's quiet level
 * from windows in which nothing was heard, and once that baseline is known, a snore must stand
 * clearly above it.
 */
class SnoreSignalGate {
    private val quietVolumes = ArrayDeque<Float>()
    private val quietDecibels = ArrayDeque<Float>()

    fun observeQuietWindow(volume: Float, decibel: Float) {
        quietVolumes.addLast(volume)
        quietDecibels.addLast(decibel)
        if (quietVolumes.size > BASELINE_WINDOWS) {
            quietVolumes.removeFirst()
            quietDecibels.removeFirst()
        }
    }

    fun evaluateModelSnore(volume: Float, decibel: Float, sensitivity: RecognitionSensitivity): SnoreGateEvaluation {
        val absolutePassed = SleepAnalyzer.meetsSnoreLevel(volume, decibel, sensitivity)
        val sampleCount = quietVolumes.size
        val baselineReady = sampleCount >= MIN_BASELINE_WINDOWS
        val baselineVolume = quietVolumes.takeIf { it.isNotEmpty() }?.average()?.toFloat()
        val baselineDecibel = quietDecibels.takeIf { it.isNotEmpty() }?.average()?.toFloat()
        val aboveBaseline = !baselineReady || (
            baselineVolume != null && baselineDecibel != null &&
                volume >= baselineVolume * MIN_VOLUME_RATIO &&
                decibel >= baselineDecibel + MIN_DECIBEL_MARGIN
            )
        return SnoreGateEvaluation(
            allowed = absolutePassed && aboveBaseline,
            absolutePassed = absolutePassed,
            baselineReady = baselineReady,
            baselineSampleCount = sampleCount,
            baselineVolume = baselineVolume,
            baselineDecibel = baselineDecibel
        )
    }

    fun reset() {
        quietVolumes.clear()
        quietDecibels.clear()
    }

    private companion object {
        const val BASELINE_WINDOWS = 60
        const val MIN_BASELINE_WINDOWS = 10
        const val MIN_VOLUME_RATIO = 1.5f
        const val MIN_DECIBEL_MARGIN = 6f
    }
}
