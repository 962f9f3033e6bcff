package com.bratenia.ui

private const val RECORDING_START_TIMEOUT_MS = 10_000L
/**
 * Stop polling totals 20 × 1 s, then 48 × 5 s (240 s).
 */
private const val RECORDING_STOP_FAST_POLL_COUNT = 20
private const val RECORDING_STOP_FAST_POLL_MS = 1_000L

private const val RECORDING_STOP_SLOW_POLL_COUNT = 48
private const val RECORDING_STOP_SLOW_POLL_MS = 5_000L

private const val TAG = "BrateNiaVM"
