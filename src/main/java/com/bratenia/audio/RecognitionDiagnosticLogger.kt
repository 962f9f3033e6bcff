/*
 * Writes recognition decisions as one JSON object per line into a per-session file. The
 * constructor cleans the session id, touches the file so it ranks newest, prunes older session
 * files and reopens the file in append mode, counting its existing length toward the cap. record
 * decides whether a decision is worth a line, and appendLine enforces the UTF-8 byte cap. Once the
 * cap would be passed, the writer is closed and the instance stays silent for the rest of its
 * life. record and close share one lock.
 */
package com.bratenia.audio

import com.bratenia.data.AudioEventType
import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * 常驻识别链路日志。
 *
 * 日志不保存音频，只保存识别算法的输出。它使用 UTF-8，
 * 按 bytesWritten 的 Byte 数量限制文件大小，写入前也按 UTF-8 Byte 数检查容量。
 * 文件按最后修改时间只保留最新的少量 sessions，避免长期写入占满手机。
 */
internal class RecognitionDiagnosticLogger(
    private val directory: File,
    sessionId: String,
    private val maxFileBytes: Long = DEFAULT_MAX_FILE_BYTES,
    private val maxFiles: Int = DEFAULT_MAX_FILES
) : Closeable {
    private val outputFile: File
    private var writer: BufferedWriter? = null
    /**
     * Starts from the file's existing length, so the cap covers earlier runs of the same session.
     */
    private var bytesWritten: Long = 0L
    /**
     * Updated on every record call, even when nothing is written.
     */
    private var lastSignature: String? = null
    private var lastRejectedSignature: String? = null
    /**
     * Long.MIN_VALUE means "never"; elapsed turns it into an infinite gap, so the first record
     * always counts as a summary.
     */
    private var lastSummaryAt: Long = Long.MIN_VALUE
    private var lastRejectedAt: Long = Long.MIN_VALUE
    /**
     * Once set, record returns at once and nothing is written again.
     */
    private var limitReached: Boolean = false

    init {
        directory.mkdirs()
        val safeSessionId = sessionId
            .replace(Regex("[^A-Za-z0-9_.-]"), "_")
        outputFile = File(directory, "$FILE_PREFIX$safeSessionId$FILE_SUFFIX")
        if (!outputFile.exists()) {
            outputFile.createNewFile()
        }
        // The timestamp is refreshed before pruning so that, when maxFiles is at least 1, the
        // current session file sorts first and is kept.
        outputFile.setLastModified(System.currentTimeMillis())
        pruneOldFiles()
        // 同一个 sessionId 复用原文件；只要容量未超限，追加续写即可。
        bytesWritten = outputFile.length()
        // A file already at or past the cap gets no writer at all.
        if (bytesWritten < maxFileBytes) {
            writer = BufferedWriter(
                OutputStreamWriter(FileOutputStream(outputFile, true), StandardCharsets.UTF_8)
            )
        } else {
            limitReached = true
        }
    }

    /**
     * 记录一次决策。只有“有意义变化、被拒候选的限频摘要、固定间隔摘要”会写入。
     */
    @Synchronized
    fun record(timestamp: Long, decision: AudioEventDecision, finalEvent: AudioEventType?) {
        if (limitReached) return
        val signature = listOf(
            decision.modelEvent?.name,
            decision.heuristicEvent?.name,
            decision.candidate?.name,
            finalEvent?.name,
            decision.reason.name
        ).joinToString(separator = "|")
        val changed = signature != lastSignature
        // A rejection is logged only for fresh evidence, and a repeat of the same signature at
        // most once per 5 s; for example, identical rejections at 0 s and 3 s give one line, and
        // another at 6 s gives a second.
        val rejected = decision.modelCandidateRejected && decision.isFreshEvidence &&
            (signature != lastRejectedSignature || elapsed(timestamp, lastRejectedAt) >= REJECTION_LOG_INTERVAL_MS)
        val summary = elapsed(timestamp, lastSummaryAt) >= SUMMARY_INTERVAL_MS
        lastSignature = signature
        if (!changed && !rejected && !summary) return

        // One line has one kind, picked in the order change, rejected, summary, but both timers
        // below still reset when their condition holds, so a change line can also restart the 30 s
        // summary clock.
        val kind = when {
            changed -> "change"
            rejected -> "rejected"
            else -> "summary"
        }
        if (rejected) {
            lastRejectedSignature = signature
            lastRejectedAt = timestamp
        }
        if (summary) lastSummaryAt = timestamp
        appendLine(buildLine(kind, timestamp, decision, finalEvent))
    }

    @Synchronized
    override fun close() {
        runCatching { writer?.flush() }
        runCatching { writer?.close() }
        writer = null
    }

    /** 只供单元测试检查落盘文件。 */
    internal fun fileForTest(): File = outputFile

    private fun buildLine(
        kind: String,
        timestamp: Long,
        decision: AudioEventDecision,
        finalEvent: AudioEventType?
    ): String {
        // When there is no model result, the EMPTY result supplies the model scores.
        val model = decision.modelResult ?: YamnetEventResult.EMPTY
        val features = decision.features
        val snoreGate = decision.snoreGate
        val ruleScores = decision.heuristicScores
        val builder = StringBuilder(512)
        builder.append("{\"kind\":\"").append(kind)
            .append("\",\"ts\":").append(timestamp)
            .append(",\"fresh\":").append(decision.isFreshEvidence)
            .append(",\"model\":\"").append(eventName(decision.modelEvent))
            .append("\",\"modelScores\":{\"snore\":").append(number(model.snoreScore))
            .append(",\"talking\":").append(number(model.talkingScore))
            .append(",\"movement\":").append(number(model.movementScore))
            .append(",\"noise\":").append(number(model.noiseScore))
            .append("},\"rule\":\"").append(eventName(decision.heuristicEvent))
            .append("\",\"ruleScores\":{\"snore\":").append(number(ruleScores.sustainedSnore))
            .append(",\"talking\":").append(number(ruleScores.shortTalking))
            .append(",\"movement\":").append(number(ruleScores.shortMovement))
            .append(",\"noise\":").append(number(ruleScores.shortNoise))
            .append("},\"features\":{\"volume\":").append(number(features.volume))
            .append(",\"decibel\":").append(number(features.decibel))
            .append(",\"frequency\":").append(number(features.frequency))
            .append(",\"lowFreqRatio\":").append(number(features.lowFreqRatio))
            .append(",\"modulationIndex\":").append(number(features.modulationIndex))
            .append("},\"gate\":{\"allowed\":").append(snoreGate?.allowed)
            .append(",\"absolute\":").append(snoreGate?.absolutePassed)
            .append(",\"baselineReady\":").append(snoreGate?.baselineReady)
            .append(",\"baselineSamples\":").append(snoreGate?.baselineSampleCount ?: 0)
            .append("},\"movementRule\":").append(decision.movementRuleSupported)
            .append(",\"candidate\":\"").append(eventName(decision.candidate))
            .append("\",\"final\":\"").append(eventName(finalEvent))
            .append("\",\"reason\":\"").append(decision.reason.name)
            .append("\"}")
        return builder.toString()
    }

    private fun appendLine(line: String) {
        val currentWriter = writer ?: return
        val fullLine = "$line\n"
        val lineBytes = fullLine.toByteArray(StandardCharsets.UTF_8).size.toLong()
        // With the 1 MiB default (1,048,576 bytes), 1,048,500 already written and a 100-byte line,
        // the total of 1,048,600 exceeds the cap, so logging stops.
        if (bytesWritten + lineBytes > maxFileBytes) {
            limitReached = true
            // Calling close here is possible because record already holds the same reentrant
            // monitor.
            close()
            return
        }
        currentWriter.write(line)
        currentWriter.newLine()
        // Flushing after each line keeps the file current if the process ends without close.
        currentWriter.flush()
        bytesWritten += lineBytes
    }

    private fun pruneOldFiles() {
        if (maxFiles <= 0) return
        // listFiles returns null when the directory can't be read; orEmpty turns that into no
        // files.
        val sessionFiles = directory.listFiles { file ->
            file.isFile && file.name.startsWith(FILE_PREFIX) && file.name.endsWith(FILE_SUFFIX)
        }.orEmpty()
            .sortedByDescending { it.lastModified() }
        // Keeps the maxFiles most recently modified session files, and deletion failures are
        // ignored.
        sessionFiles.drop(maxFiles).forEach { oldFile ->
            runCatching { oldFile.delete() }
        }
    }

    /**
     * Locale.US fixes the decimal point, so 0.5f is always written as "0.500".
     */
    private fun number(value: Float): String = String.format(Locale.US, "%.3f", value)

    private fun eventName(event: AudioEventType?): String = event?.name ?: "NONE"

    private fun elapsed(now: Long, previous: Long): Long {
        // Yields Long.MAX_VALUE for "never" or a clock that went backwards, so any interval check
        // passes.
        return if (previous == Long.MIN_VALUE || now < previous) Long.MAX_VALUE else now - previous
    }

    private companion object {
        private const val FILE_PREFIX = "recognition_"
        private const val FILE_SUFFIX = ".jsonl"
        private const val DEFAULT_MAX_FILE_BYTES = 1024 * 1024L
        private const val DEFAULT_MAX_FILES = 3
        private const val REJECTION_LOG_INTERVAL_MS = 5_000L
        private const val SUMMARY_INTERVAL_MS = 30_000L
    }
}
