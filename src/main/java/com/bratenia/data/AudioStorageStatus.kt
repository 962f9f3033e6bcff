/*
 * Snapshot of audio storage use against the app limit and device space, with flags that combine
 * into needsCleanup.
 */
package com.bratenia.data

data class AudioStorageStatus(
    val usedBytes: Long = 0L,
    val limitBytes: Long = SleepSettings().storageLimitBytes,
    val freeBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val freePercent: Float = 100f,
    val appBudgetFreeBytes: Long = limitBytes,
    val appBudgetFreePercent: Float = 100f,
    val limitExceeded: Boolean = false,
    val lowAppBudgetStorage: Boolean = false,
    val criticallyLowDeviceStorage: Boolean = false
) {
    val needsCleanup: Boolean
        get() = limitExceeded || lowAppBudgetStorage || criticallyLowDeviceStorage
}
