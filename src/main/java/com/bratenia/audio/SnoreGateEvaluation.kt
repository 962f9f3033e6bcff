/*
 * Holds a snore gate result and its baseline state; the logger writes its flags and sample count.
 */
package com.bratenia.audio

data class SnoreGateEvaluation(
    val allowed: Boolean,
    val absolutePassed: Boolean,
    val baselineReady: Boolean,
    val baselineSampleCount: Int,
    val baselineVolume: Float? = null,
    val baselineDecibel: Float? = null
)
