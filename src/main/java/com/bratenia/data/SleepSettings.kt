/*
 * User settings for audio retention, storage limits, recognition sensitivity and theme.
 */
package com.bratenia.data

data class SleepSettings(
    val keepRawAudio: Boolean = false,
    val storageLimitMb: Int = 500,
    val storageStrategy: StorageStrategy = StorageStrategy.REQUIRE_CLEANUP,
    val lowStorageThresholdPercent: Int = 20,
    val recognitionSensitivity: RecognitionSensitivity = RecognitionSensitivity.MEDIUM,
    val themeMode: AppThemeMode = AppThemeMode.SYSTEM,
) {
    /**
     * Long arithmetic avoids Int overflow, so the default 500 gives 524288000.
     */
    val storageLimitBytes: Long
        get() = storageLimitMb * 1024L * 1024L
}
