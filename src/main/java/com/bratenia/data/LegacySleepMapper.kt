/*
 * Turns flat legacy key-value entries into sleep records and their data points, and skips any
 * record whose id already exists. Each record entry is keyed by a start time, and its points come
 * from a sibling entry keyed by the same start time.
 */
package com.bratenia.data

object LegacySleepMapper {
    private const val LEGACY_POINTS_PREFIX = "DataPoints_"
    private const val LEGACY_RECORD_PREFIX = "SleepRecords_"

    fun migrate(
        entries: Map<String, *>,
        existingIds: Set<String>,
        audioPathResolver: (String) -> String?
    ): LegacyMigrationResult {
        val records = mutableListOf<SleepRecord>()
        val pointsByRecordId = linkedMapOf<String, List<SleepDataPoint>>()

        // Only String values under record keys are used, and a key whose suffix is not a Long is
        // ignored.
        entries.forEach { (key, value) ->
            if (!key.startsWith(LEGACY_RECORD_PREFIX) || value !is String) return@forEach
            val startTime = key.removePrefix(LEGACY_RECORD_PREFIX).toLongOrNull() ?: return@forEach
            val id = "legacy_$startTime"
            if (id in existingIds) return@forEach

            // Legacy value layout: filePath;dataCount;snoreCount;durationMinutes
            val parts = value.split(";")
            // Path and count must both be present. Missing or unparseable later fields default to
            // zero, so "a.pcm;12" gives zero duration and zero snores.
            if (parts.size < 2) return@forEach
            val filePath = parts[0]
            val dataCount = parts.getOrNull(1)?.toIntOrNull() ?: 0
            val snoreCount = parts.getOrNull(2)?.toIntOrNull() ?: 0
            val durationMinutes = parts.getOrNull(3)?.toLongOrNull() ?: 0L
            // A missing points entry decodes as an empty list, so the record is still kept.
            val pointsJson = entries["$LEGACY_POINTS_PREFIX$startTime"] as? String ?: "[]"
            val points = SleepJsonCodec.decodePoints(pointsJson)
            pointsByRecordId[id] = points

            // For example, suffix 1000 with 90 minutes gives endTime 1000 + 5,400,000 = 5,401,000.
            // dataPointCount falls back to the stored count only when no points decode.
            val durationMillis = durationMinutes * 60_000L
            records.add(
                SleepRecord(
                    id = id,
                    startTime = startTime,
                    endTime = startTime + durationMillis,
                    durationMinutes = durationMinutes,
                    snoreCount = snoreCount,
                    quality = SleepQuality.from(durationMinutes, snoreCount),
                    audioPath = audioPathResolver(filePath),
                    dataPointCount = points.size.takeIf { it > 0 } ?: dataCount
                )
            )
        }

        return LegacyMigrationResult(records, pointsByRecordId)
    }
}
