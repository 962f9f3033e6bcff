/*
 * Grades a night as one of four levels in a single companion function whose checks run from
 * strictest to loosest, so the first match wins.
 */
package com.bratenia.data

/**
 * 睡眠质量等级。
 * 综合鼾声、说话、异响、分贝和录制时长进行评估。
 */
enum class SleepQuality(val label: String) {
    EXCELLENT("优秀"),
    GOOD("良好"),
    FAIR("一般"),
    POOR("较差");

    companion object {
        fun from(
            durationMinutes: Long,
            snoreCount: Int,
            talkingCount: Int = 0,
            loudNoiseCount: Int = 0,
            eventDurationMillis: Long = 0,
            maxDecibel: Float = 0f,
        ): SleepQuality {
            // Talking and loud noises count double. For example, 3 snores plus 1 talk gives 5,
            // which already exceeds the EXCELLENT limit of 4.
            val noiseCount = snoreCount + talkingCount * 2 + loudNoiseCount * 2
            val eventMinutes = eventDurationMillis / 60000f
            return when {
                // Durations over 540 minutes can reach GOOD at most.
                durationMinutes in 360..540 && noiseCount <= 4 && eventMinutes < 10 && maxDecibel < 70 -> EXCELLENT
                durationMinutes >= 240 && noiseCount <= 12 && eventMinutes < 30 && maxDecibel < 78 -> GOOD
                // FAIR ignores event time and decibels, and anything under 120 minutes is POOR.
                durationMinutes >= 120 && noiseCount <= 30 -> FAIR
                else -> POOR
            }
        }
    }
}
