/*
 * Pairs migrated legacy sleep records with their decoded points, keyed by record id.
 */
package com.bratenia.data

data class LegacyMigrationResult(
    val records: List<SleepRecord>,
    val pointsByRecordId: Map<String, List<SleepDataPoint>>
)
