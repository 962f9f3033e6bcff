/*
 * Pairs a classification result with its analysis timestamp and a freshness flag.
 */
package com.bratenia.audio

data class YamnetInference(
    val result: YamnetEventResult,
    val analyzedAt: Long,
    val isFresh: Boolean
)
