/*
 * Keeps only the newest 300 points; a list at or under 300 is returned as-is.
 */
package com.bratenia.data

object ActiveSnapshotPolicy {
    const val MAX_ACTIVE_POINTS = 300

    fun trimPoints(points: List<SleepDataPoint>): List<SleepDataPoint> {
        return if (points.size <= MAX_ACTIVE_POINTS) {
            points
        } else {
            points.takeLast(MAX_ACTIVE_POINTS)
        }
    }
}
