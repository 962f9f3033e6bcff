/*
 * Packs 16-bit samples into little-endian bytes through a reusable scratch array that only grows,
 * and returns a copy trimmed to exactly two bytes per sample.
 */
package com.bratenia.audio

internal class Pcm16ByteEncoder(initialSamples: Int = 0) {
    private var bytes: ByteArray = ByteArray(initialSamples.coerceAtLeast(0) * BYTES_PER_SAMPLE)

    fun encode(samples: ShortArray, size: Int): ByteArray {
        val clampedSize = size.coerceIn(0, samples.size)
        val requiredSize = clampedSize * BYTES_PER_SAMPLE
        ensureCapacity(requiredSize)

        var byteIndex = 0
        for (sampleIndex in 0 until clampedSize) {
            val sample = samples[sampleIndex].toInt()
            // The low byte goes first; for sample -2 the int is 0xFFFFFFFE, giving 0xFE and then
            // 0xFF.
            bytes[byteIndex++] = (sample and 0xff).toByte()
            bytes[byteIndex++] = ((sample ushr 8) and 0xff).toByte()
        }

        return bytes.copyOf(requiredSize)
    }

    private fun ensureCapacity(requiredSize: Int) {
        if (bytes.size >= requiredSize) return
        // Old contents are not copied, because each encode overwrites every byte up to
        // requiredSize before copying.
        bytes = ByteArray(requiredSize)
    }

    private companion object {
        const val BYTES_PER_SAMPLE = 2
    }
}
