/*
 * Holds one day's sleep totals, including per-type event counts and durations and decibel figures,
 * along with the records, points and segments behind them. Quality is scored once at construction
 * from these totals, while start, end and event sums are recomputed from the stored fields on each
 * read. scopedToRecord narrows the data to one recording and asks SleepReportAggregator to build a
 * fresh summary from it.
 */
package com.bratenia.ui

import com.bratenia.data.AudioEventType
import com.bratenia.data.AudioSegment
import com.bratenia.data.SleepDataPoint
import com.bratenia.data.SleepQuality
import com.bratenia.data.SleepRecord

data class SleepDaySummary(
    val dateKey: String,
    val records: List<SleepRecord>,
    val totalDurationMinutes: Long,
    val snoreCount: Int,
    val talkingCount: Int,
    /** 体动类段数 */
    val movementCount: Int = 0,
    val loudNoiseCount: Int,
    val snoreDurationMillis: Long,
    val talkingDurationMillis: Long,
    /** 体动总时长 */
    val movementDurationMillis: Long = 0L,
    val loudNoiseDurationMillis: Long,
    val maxDecibel: Float,
    val averageDecibel: Float,
    val debugStats: SleepDebugStats,
    val points: List<SleepDataPoint>,
    val segments: List<AudioSegment>,
) {
    /**
     * This is evaluated once when the instance is built. Movement count and duration are not
     * passed in, so they never affect quality, even though eventCount and eventDurationMillis
     * include them.
     */
    val quality = SleepQuality.from(
        durationMinutes = totalDurationMinutes,
        snoreCount = snoreCount,
        talkingCount = talkingCount,
        loudNoiseCount = loudNoiseCount,
        eventDurationMillis =
            loudNoiseDurationMillis + snoreDurationMillis + talkingDurationMillis,
        maxDecibel = maxDecibel,
    )

    val startTime: Long
        get() = records.minOfOrNull { it.startTime } ?: 0L

    /**
     * With no records this falls back to startTime, which is then 0, so an empty summary spans
     * 0..0.
     */
    val endTime: Long
        get() = records.maxOfOrNull { it.endTime } ?: startTime

    fun formattedDuration(): String = SleepReportAggregator.formatDuration(totalDurationMinutes)

    /** 事件总段数（全类型之和） */
    val eventCount: Int
        get() = snoreCount + talkingCount + movementCount + loudNoiseCount

    /** 事件总时长（全类型之和，毫秒） */
    val eventDurationMillis: Long
        get() = snoreDurationMillis + talkingDurationMillis + movementDurationMillis + loudNoiseDurationMillis

    /** 按事件类型索引段数 */
    fun eventCountFor(type: AudioEventType): Int = when (type) {
        // There is no else branch, so adding an AudioEventType constant stops compilation here
        // until it is mapped.
        AudioEventType.SNORE -> snoreCount
        AudioEventType.TALKING -> talkingCount
        AudioEventType.MOVEMENT -> movementCount
        AudioEventType.LOUD_NOISE -> loudNoiseCount
    }

    /** 按事件类型索引时长 */
    fun eventDurationMillisFor(type: AudioEventType): Long = when (type) {
        AudioEventType.SNORE -> snoreDurationMillis
        AudioEventType.TALKING -> talkingDurationMillis
        AudioEventType.MOVEMENT -> movementDurationMillis
        AudioEventType.LOUD_NOISE -> loudNoiseDurationMillis
    }

    /**
     * 把 points/segments 限定到指定 recordId 对应的那次录音（points 按其时间范围，
     * segments 按 recordId），再由 [SleepReportAggregator.aggregateRecord] 重新汇总。
     * 找不到该录音时返回自身。
     */
    fun scopedToRecord(recordId: String?): SleepDaySummary {
        val target = records.firstOrNull { it.id == recordId } ?: return this
        val targetStart = target.startTime
        // Clamping keeps the range non-empty: a start of 1000 with an end of 500 becomes
        // 1000..1000, so a point at exactly 1000 still passes.
        val targetEnd = target.endTime.coerceAtLeast(targetStart)
        val newPoints = points.filter {
            it.timestamp in targetStart..targetEnd
        }
        // Segments match by recordId rather than by time, so a matching segment is kept even if it
        // lies outside the record's time range.
        val newSegments = segments.filter { it.recordId == target.id }
        return SleepReportAggregator.aggregateRecord(
            record = target,
            segments = newSegments,
            points = newPoints,
        )
    }
}
