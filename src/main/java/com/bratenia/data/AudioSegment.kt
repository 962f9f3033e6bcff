/*
 * A saved clip of a detected sound in a record.
 */
package com.bratenia.data

import kotlin.math.max

data class AudioSegment(
    val id: String,
    val recordId: String,
    val type: AudioEventType,
    val startTime: Long,
    val endTime: Long,
    val path: String,
    val maxDecibel: Float,
    val peakVolume: Float
) {
    /**
     * Clamped to zero if end precedes start.
     */
    val durationMillis: Long
        get() = max(0L, endTime - startTime)
}
