/*
 * Converts sleep records, data points, audio segments and active-recording stats to and from JSON
 * strings with org.json. Each private toJson writes the same keys that its matching reader reads
 * back, so key names must change in pairs. The list decoders never throw. Blank text or a
 * malformed top-level array gives an empty list, and an entry that is not an object or fails to
 * convert is skipped. Records must also pass isPlausibleRecord before they are kept. The
 * single-item decoders return null on failure, while decodeActiveStats falls back to
 * ActiveRecordingStats.EMPTY.
 */
package com.bratenia.data

import org.json.JSONArray
import org.json.JSONObject

// JSON 序列化
object SleepJsonCodec {
    /**
     * The limit is 36 × 60 minutes. isPlausibleRecord applies it to both the wall-clock span and
     * the stored duration.
     */
    private const val MAX_PLAUSIBLE_RECORD_MINUTES = 2160L // 最长 36 小时

    fun encodeRecords(records: List<SleepRecord>): String {
        val json = JSONArray()
        // Records are written in list order, and decodeRecords keeps that order for the entries it
        // accepts.
        records.forEach { json.put(it.toJson()) }
        return json.toString()
    }

    fun decodeRecords(json: String): List<SleepRecord> {
        // Blank text returns early because JSONArray would throw on it.
        if (json.isBlank()) return emptyList()
        // runCatching turns a malformed top-level array into an empty list instead of an
        // exception.
        return runCatching {
            val array = JSONArray(json)
            buildList {
                for (index in 0 until array.length()) {
                    // 单条损坏记录不影响整页历史列表。
                    val item = array.optJSONObject(index) ?: continue
                    // Null comes back when id, startTime or endTime is missing or has the wrong
                    // type. Implausible records are also dropped, for example one whose endTime is
                    // before its startTime.
                    item.toSleepRecord()
                        ?.takeIf { record -> record.isPlausibleRecord() }
                        ?.let(::add)
                }
            }
        }.getOrDefault(emptyList())
    }

    fun encodePoints(points: List<SleepDataPoint>): String {
        val json = JSONArray()
        points.forEach { json.put(it.toJson()) }
        return json.toString()
    }

    /**
     * Unlike records, points get no plausibility filter, so any object with a numeric timestamp is
     * kept.
     */
    fun decodePoints(json: String): List<SleepDataPoint> {
        if (json.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(json)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    item.toSleepDataPoint()?.let(::add)
                }
            }
        }.getOrDefault(emptyList())
    }

    // ====== 单个 DataPoint 编解码 ======

    fun encodePoint(point: SleepDataPoint): String {
        return point.toJson().toString()
    }

    fun decodePoint(json: String): SleepDataPoint? {
        if (json.isBlank()) return null
        // Returns null for blank text, unparsable JSON, or an object without a usable timestamp.
        return runCatching { JSONObject(json).toSleepDataPoint() }.getOrNull()
    }

    fun encodeSegments(segments: List<AudioSegment>): String {
        val json = JSONArray()
        segments.forEach { json.put(it.toJson()) }
        return json.toString()
    }

    fun decodeSegments(json: String): List<AudioSegment> {
        if (json.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(json)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    item.toAudioSegment()?.let(::add)
                }
            }
        }.getOrDefault(emptyList())
    }

    // ====== 单个 AudioSegment 编解码 ======

    fun encodeSegment(segment: AudioSegment): String {
        return segment.toJson().toString()
    }

    fun decodeSegment(json: String): AudioSegment? {
        if (json.isBlank()) return null
        return runCatching { JSONObject(json).toAudioSegment() }.getOrNull()
    }

    // ====== ActiveRecordingStats 编解码 ======

    fun encodeActiveStats(stats: ActiveRecordingStats): String {
        val json = JSONObject()
        json.put("pointCount", stats.pointCount)
        json.put("decibelSum", stats.decibelSum)
        json.put("maxDecibel", stats.maxDecibel)
        json.put("lastUpdated", stats.lastUpdated)
        json.put("pausedForPlayback", stats.pausedForPlayback)
        return json.toString()
    }

    fun decodeActiveStats(json: String): ActiveRecordingStats {
        if (json.isBlank()) return ActiveRecordingStats.EMPTY
        // Any parse failure yields EMPTY rather than null, so callers always get a stats object.
        return runCatching { JSONObject(json).toActiveRecordingStats() }
            .getOrDefault(ActiveRecordingStats.EMPTY)
    }

    // ====== 内部转换函数 ======

    private fun SleepRecord.toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("startTime", startTime)
            put("endTime", endTime)
            // toSleepRecord does not read this key back. It recomputes the duration from startTime
            // and endTime instead.
            put("durationMinutes", recordingDurationMinutes)
            put("snoreCount", snoreCount)
            put("talkingCount", talkingCount)
            put("loudNoiseCount", loudNoiseCount)
            put("averageDecibel", averageDecibel)
            put("maxDecibel", maxDecibel)
            put("segmentCount", segmentCount)
            put("quality", quality.name)
            // A null path is written as JSONObject.NULL so the key is still present.
            // optNullableString maps it back to null.
            put("audioPath", audioPath ?: JSONObject.NULL)
            put("dataPointCount", dataPointCount)
        }
    }

    /**
     * Only id, startTime and endTime are required. Counts and decibels default to 0, and any
     * thrown exception makes the whole record null.
     */
    private fun JSONObject.toSleepRecord(): SleepRecord? {
        return runCatching {
            val snoreCount = optInt("snoreCount", 0)
            val talkingCount = optInt("talkingCount", 0)
            val loudNoiseCount = optInt("loudNoiseCount", 0)
            val startTime = getLong("startTime")
            val endTime = getLong("endTime")
            // 存储的质量无效时按统计数据重新计算
            val fallbackQuality = SleepQuality.from(
                durationMinutes = ((endTime.coerceAtLeast(startTime) - startTime) / 60_000L)
                    .coerceAtLeast(0),
                snoreCount = snoreCount,
                talkingCount = talkingCount,
                loudNoiseCount = loudNoiseCount,
                maxDecibel = optDouble("maxDecibel", 0.0).toFloat()
            )
            // durationMinutes is whole minutes of the span, with endTime clamped up to startTime.
            // For example, a span of 5,400,000 ms gives 90, and a reversed range gives 0.
            SleepRecord(
                id = getString("id"),
                startTime = startTime,
                endTime = endTime,
                durationMinutes = ((endTime.coerceAtLeast(startTime) - startTime) / 60_000L)
                    .coerceAtLeast(0),
                snoreCount = snoreCount,
                talkingCount = talkingCount,
                loudNoiseCount = loudNoiseCount,
                averageDecibel = optDouble("averageDecibel", 0.0).toFloat(),
                maxDecibel = optDouble("maxDecibel", 0.0).toFloat(),
                segmentCount = optInt("segmentCount", 0),
                quality = runCatching {
                    // When the key is absent, the computed quality's name is used. An unknown
                    // stored name makes valueOf throw, and getOrDefault then substitutes
                    // fallbackQuality.
                    SleepQuality.valueOf(optString("quality", fallbackQuality.name))
                }.getOrDefault(fallbackQuality),
                audioPath = optNullableString("audioPath"),
                dataPointCount = optInt("dataPointCount", 0)
            )
        }.getOrNull()
    }

    private fun SleepDataPoint.toJson(): JSONObject {
        return JSONObject().apply {
            put("timestamp", timestamp)
            put("volume", volume)
            put("frequency", frequency)
            put("decibel", decibel)
            put("isSnoring", isSnoring)
            put("isTalking", isTalking)
            put("isMovement", isMovement)
            put("isLoudNoise", isLoudNoise)
        }
    }

    /**
     * Only timestamp is required. Every other field defaults to 0 or false, so sparse objects
     * still decode.
     */
    private fun JSONObject.toSleepDataPoint(): SleepDataPoint? {
        return runCatching {
            SleepDataPoint(
                timestamp = getLong("timestamp"),
                volume = optDouble("volume", 0.0).toFloat(),
                frequency = optDouble("frequency", 0.0).toFloat(),
                decibel = optDouble("decibel", 0.0).toFloat(),
                isSnoring = optBoolean("isSnoring", false),
                isTalking = optBoolean("isTalking", false),
                isMovement = optBoolean("isMovement", false),
                isLoudNoise = optBoolean("isLoudNoise", false)
            )
        }.getOrNull()
    }

    private fun AudioSegment.toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("recordId", recordId)
            // The type is stored by enum name and read back through AudioEventType.fromName.
            put("type", type.name)
            put("startTime", startTime)
            put("endTime", endTime)
            put("path", path)
            put("maxDecibel", maxDecibel)
            put("peakVolume", peakVolume)
        }
    }

    /**
     * An unrecognised type name becomes LOUD_NOISE rather than dropping the segment. The id,
     * recordId, both times and path are required, and a missing one makes the result null.
     */
    private fun JSONObject.toAudioSegment(): AudioSegment? {
        return runCatching {
            AudioSegment(
                id = getString("id"),
                recordId = getString("recordId"),
                type = AudioEventType.fromName(getString("type")) ?: AudioEventType.LOUD_NOISE,
                startTime = getLong("startTime"),
                endTime = getLong("endTime"),
                path = getString("path"),
                maxDecibel = optDouble("maxDecibel", 0.0).toFloat(),
                peakVolume = optDouble("peakVolume", 0.0).toFloat()
            )
        }.getOrNull()
    }

    /**
     * This never throws on missing keys, and each numeric field is clamped to be non-negative. For
     * example, a stored decibelSum of -3.5 becomes 0.0.
     */
    private fun JSONObject.toActiveRecordingStats(): ActiveRecordingStats {
        return ActiveRecordingStats(
            pointCount = optLong("pointCount", 0).coerceAtLeast(0L),
            decibelSum = optDouble("decibelSum", 0.0).coerceAtLeast(0.0),
            maxDecibel = optDouble("maxDecibel", 0.0).toFloat().coerceAtLeast(0f),
            lastUpdated = optLong("lastUpdated", 0).coerceAtLeast(0L),
            pausedForPlayback = optBoolean("pausedForPlayback", false)
        )
    }

    private fun JSONObject.optNullableString(name: String): String? {
        // Returns null for an absent key, a JSON null, or a blank string, so an empty path decodes
        // as null.
        return if (has(name) && !isNull(name)) optString(name).takeIf { it.isNotBlank() } else null
    }

    private fun SleepRecord.isPlausibleRecord(): Boolean {
        // A non-positive startTime or a reversed range is rejected before any minutes are
        // computed.
        if (startTime <= 0L || endTime < startTime) return false
        // The span is counted in whole minutes. A 40-hour record is 2400 minutes and fails here,
        // while exactly 2160 passes. The record's own durationMinutes must also fall in 0..2160.
        val wallClockMinutes = ((endTime - startTime) / 60_000L).coerceAtLeast(0)
        return wallClockMinutes <= MAX_PLAUSIBLE_RECORD_MINUTES &&
            durationMinutes in 0..MAX_PLAUSIBLE_RECORD_MINUTES
    }

}
