package com.bratenia.data

data class SleepInterval(
    val startTime: Long,
    val endTime: Long
) {
    /**
     * Clamped at zero, so an endTime before startTime yields 0, never negative.
     */
    val durationMillis: Long
        get() = maxOf(0L, endTime - startTime)
}
