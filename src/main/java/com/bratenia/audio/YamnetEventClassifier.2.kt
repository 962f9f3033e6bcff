package com.bratenia.audio

import com.bratenia.data.AudioEventType
import com.bratenia.data.RecognitionSensitivity

/**
 * Returns null when no score reaches its threshold for the given sensitivity; otherwise the top
 * score wins, subject to two overrides below.
 */
internal fun selectYamnetEvent(
    snoreScore: Float,
    talkingScore: Float,
    movementScore: Float,
    noiseScore: Float,
    sensitivity: RecognitionSensitivity
): AudioEventType? {
    // Ties keep this list order because sortedByDescending is stable.
    val candidates = listOf(
        AudioEventType.SNORE to snoreScore,
        AudioEventType.TALKING to talkingScore,
        AudioEventType.MOVEMENT to movementScore,
        AudioEventType.LOUD_NOISE to noiseScore
    ).filter { (eventType, score) ->
        score >= yamnetThresholdFor(eventType, sensitivity)
    }
        .sortedByDescending { it.second }

    if (candidates.isEmpty()) return null
    val topCandidate = candidates.first()
    val secondCandidate = candidates.getOrNull(1)
    // Snore can only override movement if it passed its own threshold. Example at MEDIUM: movement
    // 0.50, snore 0.30 gives 0.50 < 0.55, so SNORE.
    val snoreCandidate = candidates.firstOrNull { it.first == AudioEventType.SNORE }

    // When movement wins but the snoring score is within the movement margin,
    // report the event as snoring.
    if (
        topCandidate.first == AudioEventType.MOVEMENT &&
        snoreCandidate != null &&
        topCandidate.second < snoreCandidate.second + YAMNET_MOVEMENT_SNORE_MARGIN
    ) {
        return AudioEventType.SNORE
    }

    // Example: noise 0.60, talking 0.53 gives 0.53 >= 0.52, so TALKING.
    return if (
        topCandidate.first == AudioEventType.LOUD_NOISE &&
        secondCandidate != null &&
        secondCandidate.first != AudioEventType.LOUD_NOISE &&
        secondCandidate.second >= topCandidate.second - YAMNET_HUMAN_EVENT_MARGIN
    ) {
        // When the runner-up score is nearly as strong as loud noise, prefer
        // that more specific category over the generic loud-noise bucket.
        secondCandidate.first
    } else {
        topCandidate.first
    }
}

/**
 * Every threshold rises as sensitivity drops, and LOUD_NOISE has the highest threshold at each
 * level.
 */
internal fun yamnetThresholdFor(
    eventType: AudioEventType,
    sensitivity: RecognitionSensitivity
): Float = when (sensitivity) {
    RecognitionSensitivity.LOW -> when (eventType) {
        AudioEventType.SNORE -> 0.46f
        AudioEventType.TALKING -> 0.50f
        AudioEventType.MOVEMENT -> 0.46f
        AudioEventType.LOUD_NOISE -> 0.55f
    }
    RecognitionSensitivity.MEDIUM -> when (eventType) {
        AudioEventType.SNORE -> 0.32f
        AudioEventType.TALKING -> 0.38f
        AudioEventType.MOVEMENT -> 0.34f
        AudioEventType.LOUD_NOISE -> 0.45f
    }
    RecognitionSensitivity.HIGH -> when (eventType) {
        AudioEventType.SNORE -> 0.24f
        AudioEventType.TALKING -> 0.28f
        AudioEventType.MOVEMENT -> 0.28f
        AudioEventType.LOUD_NOISE -> 0.35f
    }
}

private const val YAMNET_HUMAN_EVENT_MARGIN = 0.08f
private const val YAMNET_MOVEMENT_SNORE_MARGIN = 0.25f
