/*
 * Writes 16-bit mono PCM audio as WAV files, either from an in-memory sample array or by copying
 * an existing raw PCM file behind a generated 44-byte header; both paths create missing parent
 * directories and overwrite the target file.
 */
package com.bratenia.audio

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object WavAudioWriter {
    private const val CHANNELS = 1
    private const val BYTES_PER_SAMPLE = 2

    fun writeMono16Bit(file: File, samples: ShortArray, sampleRate: Int = 16_000) {
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { output ->
            output.write(header(samples.size * BYTES_PER_SAMPLE, sampleRate))
            val bytes = ByteArray(samples.size * BYTES_PER_SAMPLE)
            // Samples are packed little-endian, the byte order the WAV data chunk expects, into a
            // buffer twice the sample count because each sample takes two bytes.
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples)
            output.write(bytes)
        }
    }

    fun wrapMono16BitPcm(wavFile: File, pcmFile: File, sampleRate: Int = 16_000) {
        wavFile.parentFile?.mkdirs()
        FileOutputStream(wavFile).use { output ->
            output.write(header(pcmFile.length().coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), sampleRate))
            pcmFile.inputStream().use { input -> input.copyTo(output) }
        }
    }

    // Builds the 44-byte RIFF/WAVE header for 16-bit mono PCM data.
    private fun header(dataSize: Int, sampleRate: Int): ByteArray {
        val byteRate = sampleRate * CHANNELS * BYTES_PER_SAMPLE
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray(Charsets.US_ASCII))
            // The RIFF size counts everything after this field, the 36 remaining header bytes plus
            // the data, so 1000 data bytes give 1036.
            putInt(36 + dataSize)
            put("WAVE".toByteArray(Charsets.US_ASCII))
            put("fmt ".toByteArray(Charsets.US_ASCII))
            putInt(16)
            putShort(1)
            putShort(CHANNELS.toShort())
            putInt(sampleRate)
            putInt(byteRate)
            putShort((CHANNELS * BYTES_PER_SAMPLE).toShort())
            putShort(16)
            put("data".toByteArray(Charsets.US_ASCII))
            putInt(dataSize)
        }.array()
    }
}
