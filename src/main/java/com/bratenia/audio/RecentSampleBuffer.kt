/*
 * Ring buffer that keeps only the most recent samples: below capacity it fills forward, and once
 * full each new sample overwrites the oldest slot and moves start on. Reads go through get, which
 * maps a logical index (0 is the oldest) onto the array.
 */
package com.bratenia.audio

internal class RecentSampleBuffer(private val capacity: Int) {
    private val samples = ShortArray(capacity.coerceAtLeast(1))
    private var start = 0
    private var count = 0

    val size: Int
        get() = count

    fun append(buffer: ShortArray, size: Int) {
        repeat(size.coerceIn(0, buffer.size)) { index ->
            append(buffer[index])
        }
    }

    /**
     * Copies the newest min(dest.size, count) samples into the front of dest, oldest first, and
     * returns how many were copied.
     */
    fun fillArray(dest: ShortArray): Int {
        val valuesToCopy = minOf(dest.size, count)
        val firstIndex = count - valuesToCopy
        repeat(valuesToCopy) { index ->
            dest[index] = get(firstIndex + index)
        }
        return valuesToCopy
    }

    /**
     * Stored values stay in the array; resetting count alone makes them unreachable.
     */
    fun clear() {
        start = 0
        count = 0
    }

    fun toShortArray(): ShortArray = takeLast(count)

    /**
     * With capacity 3 and 1..5 appended, the array is [4,5,3] and start is 2, so takeLast(2) reads
     * get(1) and get(2) and returns [4,5].
     */
    fun takeLast(requestedCount: Int): ShortArray {
        val valuesToReturn = requestedCount.coerceIn(0, count)
        return ShortArray(valuesToReturn).also { copy ->
            val firstIndex = count - valuesToReturn
            repeat(valuesToReturn) { index ->
                copy[index] = get(firstIndex + index)
            }
        }
    }

    private fun append(sample: Short) {
        if (count < samples.size) {
            samples[(start + count) % samples.size] = sample
            count += 1
        } else {
            samples[start] = sample
            start = (start + 1) % samples.size
        }
    }

    private operator fun get(index: Int): Short {
        return samples[(start + index) % samples.size]
    }
}
