/*
 * Chooses what to do with a recovery candidate and detects analyzed records that already cover a
 * candidate's start time.
 */
package com.bratenia.data

import kotlin.math.abs

object RecoveryImportPolicy {
    private const val START_TIME_DUPLICATE_TOLERANCE_MS = 2_000L

    fun action(
        recordId: String,
        activeRecordId: String?,
        force: Boolean,
        alreadySaved: Boolean,
        hasRecoverableContent: Boolean
    ): RecoveryCandidateAction = when {
        // Order matters: the active record is skipped unless forced, and a saved duplicate is
        // deleted before its content is checked.
        !force && recordId == activeRecordId -> RecoveryCandidateAction.SKIP_ACTIVE
        alreadySaved -> RecoveryCandidateAction.DELETE_DUPLICATE
        !hasRecoverableContent -> RecoveryCandidateAction.DELETE_INVALID
        else -> RecoveryCandidateAction.IMPORT
    }

    fun isAnalyzedRecord(record: SleepRecord): Boolean =
        record.dataPointCount > 0 ||
            record.segmentCount > 0 ||
            record.snoreCount > 0 ||
            record.talkingCount > 0 ||
            record.loudNoiseCount > 0

    fun hasNearbyAnalyzedRecord(
        startTime: Long,
        records: List<SleepRecord>
    ): Boolean = records.any { record ->
        isAnalyzedRecord(record) &&
            abs(record.startTime - startTime) <= START_TIME_DUPLICATE_TOLERANCE_MS
    }
}
