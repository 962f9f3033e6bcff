package com.bratenia.ui

/**
 * The figures behind a day's summary: how many nights, sample points and clips it was built from.
 */
data class SleepDebugStats(
    val recordCount: Int,
    val pointCount: Int,
    val segmentCount: Int,
)
