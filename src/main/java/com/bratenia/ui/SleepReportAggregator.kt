/*
 * Groups saved nights by the local date their end falls on and folds each group, with its clips
 * and sample points, into one day summary. The calendar helpers then look those summaries up by
 * the same "yyyy-MM-dd" key to fill the seven-day strip and the Monday-first month grid. Month
 * navigation is carried as the epoch millis of a month's first midnight, made by monthStartMillis
 * and addMonths. Every conversion goes through the device's default time zone, so keys, month
 * starts and grid cells agree only while that zone stays the same.
 */
package com.bratenia.ui

import com.bratenia.data.AudioEventType
import com.bratenia.data.AudioSegment
import com.bratenia.data.SleepDataPoint
import com.bratenia.data.SleepRecord
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Turns saved nights into the report: a summary per local date (the date a night ends on), the
 * recent seven days and the visible month's calendar.
 */
object SleepReportAggregator {
    /**
     * Locale.US keeps the digits ASCII, so a key formats and parses the same whatever the device
     * language.
     */
    private val DATE_KEY_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US)

    fun todayKey(): String = dateKey(System.currentTimeMillis())

    /**
     * Picks the night with the latest end time and dates it like aggregateByDate does; an empty
     * list gives null.
     */
    fun latestDateKey(records: List<SleepRecord>): String? =
        records.maxByOrNull { it.endTime }?.let { recordDateKey(it) }

    /** Midnight of the first day of the month that holds [dateKey]. */
    fun monthStartMillis(dateKey: String): Long = startOfDay(parseKey(dateKey).withDayOfMonth(1))

    /** The first day of the month [months] away from the month that holds [monthMillis]. */
    fun addMonths(monthMillis: Long, months: Int): Long =
        startOfDay(toDate(monthMillis).withDayOfMonth(1).plusMonths(months.toLong()))

    /**
     * Each record lands in exactly one day, keyed by its end date. Within a day, records are
     * sorted by start, clips by start and points by timestamp, so the screens can list them in
     * time order. A record missing from either map adds no clips or points but still counts toward
     * duration and recordCount.
     */
    fun aggregateByDate(
        records: List<SleepRecord>,
        segmentsByRecordId: Map<String, List<AudioSegment>>,
        pointsByRecordId: Map<String, List<SleepDataPoint>>,
    ): Map<String, SleepDaySummary> = records
        .groupBy(::recordDateKey)
        .mapValues { (dateKey, dayRecords) ->
            summarize(
                dateKey = dateKey,
                records = dayRecords.sortedBy { it.startTime },
                segments = dayRecords.flatMap { segmentsByRecordId[it.id].orEmpty() }.sortedBy { it.startTime },
                points = dayRecords.flatMap { pointsByRecordId[it.id].orEmpty() }.sortedBy { it.timestamp },
            )
        }

    /**
     * Summarizes one night alone under its own date key; the segments and points are kept in the
     * order given, not re-sorted.
     */
    fun aggregateRecord(
        record: SleepRecord,
        segments: List<AudioSegment>,
        points: List<SleepDataPoint>,
    ): SleepDaySummary = summarize(recordDateKey(record), listOf(record), segments, points)

    /** The seven days up to today, oldest first. */
    fun recentSevenDays(nowMillis: Long, summaries: Map<String, SleepDaySummary>): List<SleepDayCell> {
        val today = toDate(nowMillis)
        // daysAgo runs from 6 down to 0, so the list starts six days back and ends with today;
        // every cell is marked as in the visible month.
        return (6 downTo 0).map { daysAgo -> cell(today.minusDays(daysAgo.toLong()), true, summaries) }
    }

    /** The weeks (Monday first) that cover the month of [monthMillis], seven cells a week. */
    fun monthDays(monthMillis: Long, summaries: Map<String, SleepDaySummary>): List<SleepDayCell> {
        val first = toDate(monthMillis).withDayOfMonth(1)
        val last = first.plusMonths(1).minusDays(1)
        // dayOfWeek values run from 1 (Monday) to 7 (Sunday), so a month that starts on a Thursday
        // (4) starts its grid three days earlier.
        val gridStart = first.minusDays((first.dayOfWeek.value - DayOfWeek.MONDAY.value).toLong())
        // Pads forward to Sunday the same way; a month ending on a Tuesday (2) gains five days.
        // The grid is therefore always whole weeks, which the screen's chunked(7) depends on.
        val gridEnd = last.plusDays((DayOfWeek.SUNDAY.value - last.dayOfWeek.value).toLong())
        return generateSequence(gridStart) { it.plusDays(1) }
            .takeWhile { !it.isAfter(gridEnd) }
            .map { date -> cell(date, date.month == first.month, summaries) }
            .toList()
    }

    /** Minutes as the app writes durations elsewhere (SleepRecord.formattedDuration). */
    fun formatDuration(totalMinutes: Long): String {
        // Zero or negative minutes show the "under a minute" text instead of "0 分钟".
        if (totalMinutes <= 0) return "少于 1 分钟"
        // Example: 125 minutes gives 2 hours and 5 minutes; 45 gives 0 hours, so only the minute
        // form is used.
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return if (hours > 0) {
            String.format(Locale.getDefault(), "%d 小时 %d 分钟", hours, minutes)
        } else {
            String.format(Locale.getDefault(), "%d 分钟", minutes)
        }
    }

    private fun summarize(
        dateKey: String,
        records: List<SleepRecord>,
        segments: List<AudioSegment>,
        points: List<SleepDataPoint>,
    ): SleepDaySummary {
        fun count(type: AudioEventType) = segments.count { it.type == type }
        fun duration(type: AudioEventType) = segments.filter { it.type == type }.sumOf { it.durationMillis }
        // With no points, both decibel figures are 0. The average sums in Double before dividing
        // by the point count.
        return SleepDaySummary(
            dateKey = dateKey,
            records = records,
            totalDurationMinutes = records.sumOf { it.recordingDurationMinutes },
            snoreCount = count(AudioEventType.SNORE),
            talkingCount = count(AudioEventType.TALKING),
            movementCount = count(AudioEventType.MOVEMENT),
            loudNoiseCount = count(AudioEventType.LOUD_NOISE),
            snoreDurationMillis = duration(AudioEventType.SNORE),
            talkingDurationMillis = duration(AudioEventType.TALKING),
            movementDurationMillis = duration(AudioEventType.MOVEMENT),
            loudNoiseDurationMillis = duration(AudioEventType.LOUD_NOISE),
            maxDecibel = points.maxOfOrNull { it.decibel } ?: 0f,
            averageDecibel = if (points.isEmpty()) 0f else points.sumOf { it.decibel.toDouble() }.toFloat() / points.size,
            debugStats = SleepDebugStats(recordCount = records.size, pointCount = points.size, segmentCount = segments.size),
            points = points,
            segments = segments,
        )
    }

    private fun cell(date: LocalDate, inVisibleMonth: Boolean, summaries: Map<String, SleepDaySummary>): SleepDayCell {
        val key = date.format(DATE_KEY_FORMAT)
        return SleepDayCell(key, date.dayOfMonth, inVisibleMonth, summaries[key])
    }

    /**
     * A record whose end time is before its start is dated by its start instead.
     */
    private fun recordDateKey(record: SleepRecord): String = dateKey(record.endTime.coerceAtLeast(record.startTime))

    private fun dateKey(millis: Long): String = toDate(millis).format(DATE_KEY_FORMAT)

    private fun parseKey(dateKey: String): LocalDate = LocalDate.parse(dateKey, DATE_KEY_FORMAT)

    /**
     * Uses the device's current zone, as startOfDay does, so a key and its midnight millis
     * describe the same day.
     */
    private fun toDate(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()

    private fun startOfDay(date: LocalDate): Long = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
}
