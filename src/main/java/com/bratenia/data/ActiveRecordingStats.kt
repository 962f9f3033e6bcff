/*
 * Holds running totals for a recording in progress; record returns a copy with the count, decibel
 * sum, peak and timestamp advanced, and averageDecibel divides the sum by the count.
 */
package com.bratenia.data

import kotlin.math.max

data class ActiveRecordingStats(
    val pointCount: Long = 0L,
    val decibelSum: Double = 0.0,
    val maxDecibel: Float = 0f,
    val lastUpdated: Long = 0L,
    val pausedForPlayback: Boolean = false
) {
    val averageDecibel: Float
        get() = if (pointCount > 0L) {
            (decibelSum / pointCount).toFloat()
        } else {
            0f
        }

    fun record(point: SleepDataPoint): ActiveRecordingStats {
        return copy(
            pointCount = pointCount + 1L,
            decibelSum = decibelSum + point.decibel,
            maxDecibel = max(maxDecibel, point.decibel),
            lastUpdated = point.timestamp
        )
    }

    fun withPlaybackPaused(paused: Boolean): ActiveRecordingStats {
        return copy(
            pausedForPlayback = paused
        )
    }

    companion object {
        val EMPTY = ActiveRecordingStats()
    }
}
