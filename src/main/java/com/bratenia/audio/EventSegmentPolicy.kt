/*
 * Returns a guard duration in milliseconds for each audio event type: snore events get 60 seconds,
 * while talking, movement and loud noise get 10 seconds.
 */
package com.bratenia.audio

import com.bratenia.data.AudioEventType

object EventSegmentPolicy {
    private const val DEFAULT_TYPE_SWITCH_GUARD_MS = 10_000L
    private const val SNORE_TYPE_SWITCH_GUARD_MS = 60_000L

    fun typeSwitchGuardMillis(type: AudioEventType): Long {
        return when (type) {
            AudioEventType.SNORE -> SNORE_TYPE_SWITCH_GUARD_MS
            AudioEventType.TALKING,
            AudioEventType.MOVEMENT,
            AudioEventType.LOUD_NOISE -> DEFAULT_TYPE_SWITCH_GUARD_MS
        }
    }
}
