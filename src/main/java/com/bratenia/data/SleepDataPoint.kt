package com.bratenia.data

// 采样点: timestamp, volume, frequency, decibel, isSnoring, isTalking, isMovement, isLoudNoise
data class SleepDataPoint(
    val timestamp: Long,
    val volume: Float,              // 音量强度
    val frequency: Float,           // 主频 Hz
    val decibel: Float = 0f,        // 分贝值
    val isSnoring: Boolean,         // 是否鼾声
    val isTalking: Boolean = false, // 是否说话 / 梦话
    val isMovement: Boolean = false,// 是否体动
    val isLoudNoise: Boolean = false // 是否突发大声
) {
    /**
     * Flags map to events in a fixed order: SNORE, TALKING, MOVEMENT, LOUD_NOISE. Several flags
     * can be set at once, and with no flags set the list is empty.
     */
    fun eventTypes(): List<AudioEventType> {
        val events = mutableListOf<AudioEventType>()
        if (isSnoring) events += AudioEventType.SNORE
        if (isTalking) events += AudioEventType.TALKING
        if (isMovement) events += AudioEventType.MOVEMENT
        if (isLoudNoise) events += AudioEventType.LOUD_NOISE
        return events
    }
}
