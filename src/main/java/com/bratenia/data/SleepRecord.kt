/*
 * Holds one saved session with its event counts, decibel stats and grade, and derives elapsed
 * minutes and a duration label from the start and end timestamps.
 */
package com.bratenia.data

import java.util.Locale

data class SleepRecord(
    val id: String,
    val startTime: Long,
    val endTime: Long,
    val durationMinutes: Long,
    val snoreCount: Int,
    val quality: SleepQuality,
    val audioPath: String?,
    val dataPointCount: Int,
    val talkingCount: Int = 0,
    val loudNoiseCount: Int = 0,
    val averageDecibel: Float = 0f,
    val maxDecibel: Float = 0f,
    val segmentCount: Int = 0,
) {
    /**
     * This uses the timestamps rather than durationMinutes. An end before the start gives 0, and
     * partial minutes are dropped, so 150000 ms gives 2.
     */
    val recordingDurationMinutes: Long
        get() = ((endTime.coerceAtLeast(startTime) - startTime) / 60_000L).coerceAtLeast(0)

    /**
     * A blank path counts as no audio, just like null.
     */
    val hasRawAudio: Boolean
        get() = !audioPath.isNullOrBlank()

    fun formattedDuration(): String {
        val totalMinutes = recordingDurationMinutes
        // This also avoids showing a 0-minute label.
        if (totalMinutes <= 0) return "少于 1 分钟"
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return when {
            // For example, 125 minutes gives 2 hours 5 minutes.
            hours > 0 -> String.format(Locale.getDefault(), "%d 小时 %d 分钟", hours, minutes)
            else -> String.format(Locale.getDefault(), "%d 分钟", minutes.coerceAtLeast(1))
        }
    }
}
