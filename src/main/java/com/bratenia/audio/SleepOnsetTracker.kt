/*
 * Tracks sleep onset and waking from a stream of timestamped audio data points. Each observe call
 * adds a compact marker to a rolling window and drops markers older than the window. It then
 * checks for a confirmed wake if a sleep interval is open, or checks the onset rules if none is. A
 * confirmed wake moves the open interval into a completed list. The first onset is remembered
 * separately, so later onsets use the shorter return threshold, measured from the last wake. The
 * query methods only read this shared state, and the two reset methods clear it.
 */
package com.bratenia.audio

import com.bratenia.data.SleepDataPoint
import com.bratenia.data.SleepInterval

class SleepOnsetTracker(
    private val minimumElapsedMillis: Long = DEFAULT_MINIMUM_ELAPSED_MS,
    private val windowMillis: Long = DEFAULT_WINDOW_MS,
    private val minimumSamples: Int = DEFAULT_MINIMUM_SAMPLES,
    private val minimumSleepLikeRatio: Float = DEFAULT_SLEEP_LIKE_RATIO,
    private val minimumSnoreSamples: Int = DEFAULT_MINIMUM_SNORE_SAMPLES,
    private val minimumSnoreSpanMillis: Long = DEFAULT_MINIMUM_SNORE_SPAN_MS,
    private val wakeConfirmMillis: Long = DEFAULT_WAKE_CONFIRM_MS,
    private val returnMinimumElapsedMillis: Long = DEFAULT_RETURN_MINIMUM_ELAPSED_MS
) {
    /**
     * Start of the first onset since the last reset; it is set once and later onsets leave it
     * unchanged.
     */
    var sleepStartedAt: Long? = null
        private set

    /**
     * Start of the interval currently open, or null while awake; observe returns whether this is
     * non-null.
     */
    var currentSleepStartedAt: Long? = null
        private set

    /**
     * Timestamp of the point that confirmed the latest wake, used as the onset baseline
     * afterwards.
     */
    private var lastWakeConfirmedAt: Long? = null
    /**
     * Timestamp of the first point in the current unbroken run of points that are neither
     * sleep-like nor snoring.
     */
    private var wakeCandidateStartedAt: Long? = null

    var wakeCount: Int = 0
        private set

    private val recentPoints = ArrayDeque<SleepMarker>()
    private val completedIntervals = mutableListOf<SleepInterval>()

    val isSleepStarted: Boolean
        get() = sleepStartedAt != null

    fun observe(point: SleepDataPoint, recordingStartTime: Long): Boolean {
        val marker = SleepMarker(point.timestamp, point.isSleepLike(), point.isSnoring)
        recentPoints.addLast(marker)
        // Trimming runs before either branch, so sample counts and ratios only see points within
        // windowMillis of this point.
        trim(point.timestamp)

        val activeSleepStart = currentSleepStartedAt
        if (activeSleepStart != null) {
            updateWakeState(marker, activeSleepStart)
            return currentSleepStartedAt != null
        }

        maybeOpenSleepInterval(point.timestamp, recordingStartTime)
        return currentSleepStartedAt != null
    }

    fun eventsAllowedAt(timestamp: Long): Boolean {
        // Completed intervals are half-open, so a timestamp equal to an interval's end falls
        // outside it; the open interval accepts anything from its start onward.
        if (completedIntervals.any { timestamp >= it.startTime && timestamp < it.endTime }) return true
        val activeStart = currentSleepStartedAt
        return activeStart != null && timestamp >= activeStart
    }

    fun sleepIntervals(endTime: Long): List<SleepInterval> {
        val intervals = completedIntervals
            .filter { it.endTime > it.startTime }
            .toMutableList()

        // An open interval that starts after endTime is left out; otherwise it is reported as
        // ending at endTime.
        val activeStart = currentSleepStartedAt
            ?.takeIf { it <= endTime }

        if (activeStart != null) {
            intervals.add(SleepInterval(activeStart, endTime.coerceAtLeast(activeStart)))
        }

        return intervals
    }

    fun sleepDurationMillis(endTime: Long): Long {
        return sleepIntervals(endTime).sumOf { it.durationMillis }
    }

    fun progress(recordingStartTime: Long, now: Long): SleepOnsetProgress {
        if (currentSleepStartedAt != null) {
            return SleepOnsetProgress(
                isOpen = true,
                progress = 1f,
                sleepLikeRatio = 1f,
                sampleCount = recentPoints.size,
                minimumSamples = minimumSamples
            )
        }

        // Example before the first onset: 4 of 8 minutes elapsed gives 0.5, 90 of 180 samples
        // gives 0.5, and a ratio of 0.6 against 0.75 gives 0.8, so progress is the smallest value,
        // 0.5.
        val baseTime = reentryBaseline(recordingStartTime)
        val elapsedProgress = ((now - baseTime).toFloat() / currentMinimumElapsedMillis()).coerceIn(0f, 1f)
        val sampleProgress = (recentPoints.size.toFloat() / minimumSamples).coerceIn(0f, 1f)
        val ratioProgress = (currentSleepLikeRatio() / minimumSleepLikeRatio).coerceIn(0f, 1f)
        return SleepOnsetProgress(
            isOpen = false,
            progress = minOf(elapsedProgress, sampleProgress, ratioProgress),
            sleepLikeRatio = currentSleepLikeRatio(),
            sampleCount = recentPoints.size,
            minimumSamples = minimumSamples
        )
    }

    fun reset() {
        recentPoints.clear()
        completedIntervals.clear()
        sleepStartedAt = null
        currentSleepStartedAt = null
        wakeCandidateStartedAt = null
        lastWakeConfirmedAt = null
        wakeCount = 0
    }

    fun resetPendingOnly() {
        // Only pending onset evidence is discarded; an open interval and its wake candidate are
        // kept.
        if (currentSleepStartedAt == null) {
            recentPoints.clear()
            wakeCandidateStartedAt = null
        }
    }

    private fun updateWakeState(marker: SleepMarker, activeSleepStart: Long) {
        if (marker.sleepLike || marker.snore) {
            wakeCandidateStartedAt = null
            return
        }

        val candidateStart = wakeCandidateStartedAt ?: marker.timestamp.also { wakeCandidateStartedAt = it }
        // Example: sleep opened at 1,000 s and non-sleep points run from 2,000 s; a point at 2,300
        // s or later confirms the wake and stores the interval from 1,000 s to 2,000 s, so the
        // wake is dated to the start of the run.
        if (marker.timestamp - candidateStart >= wakeConfirmMillis) {
            val closeAt = candidateStart.coerceAtLeast(activeSleepStart)
            if (closeAt > activeSleepStart) {
                completedIntervals += SleepInterval(activeSleepStart, closeAt)
            }
            currentSleepStartedAt = null
            wakeCandidateStartedAt = null
            lastWakeConfirmedAt = marker.timestamp
            wakeCount += 1
            // Clearing the window makes the next onset rebuild its evidence from points after the
            // wake.
            recentPoints.clear()
        }
    }

    private fun maybeOpenSleepInterval(now: Long, recordingStartTime: Long) {
        val baseTime = reentryBaseline(recordingStartTime)

        // By default the first onset needs 8 minutes since the recording start, and later onsets
        // need 2 minutes since the confirmed wake.
        if (now - baseTime < currentMinimumElapsedMillis()) return

        // Snores count only after the elapsed threshold; for a first onset with a recording start
        // of 0, snores before 480,000 ms are ignored.
        val snoreStart = baseTime + currentMinimumElapsedMillis()
        if (hasSustainedSnore(snoreStart)) {
            val firstSnore = recentPoints.firstOrNull { it.snore && it.timestamp >= snoreStart }
            // The interval is backdated to the first qualifying snore.
            openSleepInterval(firstSnore?.timestamp ?: now)
            return
        }

        // Without sustained snoring, onset needs at least 180 windowed samples with at least 75
        // percent sleep-like, and it is dated to this point.
        if (recentPoints.size < minimumSamples || currentSleepLikeRatio() < minimumSleepLikeRatio) return

        openSleepInterval(now)
    }

    private fun openSleepInterval(sleepStart: Long) {
        // Negative start timestamps are clamped to zero.
        val safeSleepStart = sleepStart.coerceAtLeast(0L)
        if (sleepStartedAt == null) {
            sleepStartedAt = safeSleepStart
        }
        currentSleepStartedAt = safeSleepStart
        wakeCandidateStartedAt = null
    }

    // After a confirmed wake, onset is measured from the wake time instead of the recording start.
    private fun reentryBaseline(recordingStartTime: Long): Long {
        return if (sleepStartedAt != null) {
            lastWakeConfirmedAt ?: recordingStartTime
        } else {
            recordingStartTime
        }
    }

    private fun currentMinimumElapsedMillis(): Long {
        return if (sleepStartedAt == null) minimumElapsedMillis else returnMinimumElapsedMillis
    }

    private fun trim(now: Long) {
        while (true) {
            val oldest = recentPoints.firstOrNull() ?: return
            // Points exactly windowMillis old are kept, and removal stops at the first point
            // inside the window.
            if (now - oldest.timestamp <= windowMillis) return
            recentPoints.removeFirst()
        }
    }

    private fun currentSleepLikeRatio(): Float {
        if (recentPoints.isEmpty()) return 0f
        return recentPoints.count { it.sleepLike }.toFloat() / recentPoints.size
    }

    private fun hasSustainedSnore(startTimestamp: Long): Boolean {
        val snorePoints = recentPoints
            .filter { it.snore && it.timestamp >= startTimestamp }
        if (snorePoints.size < minimumSnoreSamples) return false
        // The span is measured between the first and last qualifying markers in insertion order;
        // with the defaults, six snores spread over 30 seconds qualify.
        return snorePoints.last().timestamp - snorePoints.first().timestamp >= minimumSnoreSpanMillis
    }

    private fun SleepDataPoint.isSleepLike(): Boolean {
        // Loud noise, talking or movement disqualify a point even when it is snoring; otherwise
        // snoring alone qualifies, and other points must fall within all three acoustic limits.
        if (isLoudNoise) return false
        if (isTalking) return false
        if (isMovement) return false
        if (isSnoring) return true
        return decibel in SLEEP_LIKE_MIN_DECIBEL..SLEEP_LIKE_MAX_DECIBEL &&
            volume <= SLEEP_LIKE_MAX_VOLUME &&
            frequency <= SLEEP_LIKE_MAX_FREQUENCY
    }

    private data class SleepMarker(
        val timestamp: Long,
        val sleepLike: Boolean,
        val snore: Boolean
    )

    data class SleepOnsetProgress(
        val isOpen: Boolean,
        val progress: Float,
        val sleepLikeRatio: Float,
        val sampleCount: Int,
        val minimumSamples: Int
    )

    companion object {
        private const val DEFAULT_MINIMUM_ELAPSED_MS = 8L * 60L * 1000L
        private const val DEFAULT_RETURN_MINIMUM_ELAPSED_MS = 2L * 60L * 1000L
        private const val DEFAULT_WINDOW_MS = 6L * 60L * 1000L
        private const val DEFAULT_MINIMUM_SAMPLES = 180
        private const val DEFAULT_SLEEP_LIKE_RATIO = 0.75f
        private const val DEFAULT_MINIMUM_SNORE_SAMPLES = 6
        private const val DEFAULT_MINIMUM_SNORE_SPAN_MS = 30_000L
        private const val DEFAULT_WAKE_CONFIRM_MS = 5L * 60L * 1000L
        private const val SLEEP_LIKE_MIN_DECIBEL = 18f
        private const val SLEEP_LIKE_MAX_DECIBEL = 58f
        private const val SLEEP_LIKE_MAX_VOLUME = 1200f
        private const val SLEEP_LIKE_MAX_FREQUENCY = 900f
    }
}
