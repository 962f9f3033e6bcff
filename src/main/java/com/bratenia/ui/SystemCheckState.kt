package com.bratenia.ui

/**
 * What the status checks found; MainActivity reads it from the system on each resume.
 */
data class SystemCheckState(
    val microphoneGranted: Boolean = false,
    val notificationGranted: Boolean = false,
    val batteryOptimizationIgnored: Boolean = false,
)
