/*
 * Decides which sleep_ audio files can be recovered, which copy of a recording to keep, and when
 * that recording started and ended. The start time comes from the file name. The end time comes
 * from file size for PCM and WAV, and from duration metadata for compressed formats. Grouping
 * files by recoveryAudioKey and then picking with preferredRecoveryFile turns a recording saved in
 * several formats into a single file.
 */
package com.bratenia.data

import android.media.MediaMetadataRetriever
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

object RecoveryAudioFilePolicy {
    private const val PCM_BYTES_PER_SECOND = 32_000L
    private const val WAV_HEADER_BYTES = 44L

    fun isRecoverableRootAudioFile(file: File): Boolean {
        if (!file.name.startsWith("sleep_", ignoreCase = true)) return false
        return file.extension.equals("pcm", ignoreCase = true) ||
            file.extension.equals("wav", ignoreCase = true) ||
            file.extension.equals("m4a", ignoreCase = true) ||
            file.extension.equals("mp4", ignoreCase = true) ||
            file.extension.equals("aac", ignoreCase = true)
    }

    /**
     * Expects sleep_ followed by yyyyMMdd_HHmmss, read in the default time zone. Strict parsing
     * plus runCatching turns malformed or out-of-range stamps into null.
     */
    fun startTimeFromSleepFileName(file: File): Long? {
        val stem = file.nameWithoutExtension
        if (!stem.startsWith("sleep_", ignoreCase = true)) return null
        val stamp = stem.substring("sleep_".length)
        return runCatching {
            val format = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
            format.isLenient = false
            format.parse(stamp)?.time
        }.getOrNull()
    }

    /**
     * Lowercasing the stem makes Sleep_X.wav and sleep_x.m4a share a key, so copies that differ in
     * case or format group together.
     */
    fun recoveryAudioKey(file: File): String? = file.nameWithoutExtension
        .takeIf { isRecoverableRootAudioFile(file) }
        ?.lowercase(Locale.US)

    /**
     * Compressed formats beat WAV, and WAV beats PCM. Ties go to the larger file, then the newer
     * one, and the result is null when no file qualifies.
     */
    fun preferredRecoveryFile(files: List<File>): File? = files
        .filter { isRecoverableRootAudioFile(it) }
        .sortedWith(
            compareBy<File> { recoveryExtensionPriority(it) }
                .thenByDescending { it.length() }
                .thenByDescending { it.lastModified() }
        )
        .firstOrNull()

    fun estimatedEndTime(file: File, startTime: Long): Long? {
        if (startTime <= 0L || !file.exists() || file.length() <= 0L) return null
        return when {
            file.extension.equals("pcm", ignoreCase = true) -> {
                // For example, a 64,000-byte PCM file lasts 64,000 * 1000 / 32,000 = 2,000 ms.
                val durationMillis = (file.length() * 1000L / PCM_BYTES_PER_SECOND).coerceAtLeast(0L)
                startTime + durationMillis
            }
            file.extension.equals("wav", ignoreCase = true) -> {
                // The header bytes come off first, so a 32,044-byte WAV lasts 1,000 ms.
                val pcmBytes = (file.length() - WAV_HEADER_BYTES).coerceAtLeast(0L)
                val durationMillis = (pcmBytes * 1000L / PCM_BYTES_PER_SECOND).coerceAtLeast(0L)
                startTime + durationMillis
            }
            isCompressedAudioFile(file) -> readCompressedDurationMillis(file)?.let { startTime + it.coerceAtLeast(0L) }
            else -> null
        }
    }

    private fun isCompressedAudioFile(file: File): Boolean =
        file.extension.equals("m4a", ignoreCase = true) ||
            file.extension.equals("mp4", ignoreCase = true) ||
            file.extension.equals("aac", ignoreCase = true)

    private fun readCompressedDurationMillis(file: File): Long? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } catch (e: Throwable) {
            null
        } finally {
            // Errors from release are swallowed so they cannot replace the duration already read.
            runCatching { retriever.release() }
        }
    }

    private fun recoveryExtensionPriority(file: File): Int = when (file.extension.lowercase(Locale.US)) {
        "m4a" -> 0
        "mp4" -> 0
        "aac" -> 0
        "wav" -> 1
        "pcm" -> 2
        else -> 10
    }
}
