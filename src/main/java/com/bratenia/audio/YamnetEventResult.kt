package com.bratenia.audio

import com.bratenia.data.AudioEventType

internal data class YamnetEventResult(
    val event: AudioEventType?,
    val confidence: Float,
    val snoreScore: Float,
    val talkingScore: Float,
    val movementScore: Float,
    val noiseScore: Float
) {
    /**
     * Depends only on event; confidence plays no part.
     */
    val isConfident: Boolean
        get() = event != null

    /**
     * The short-window snore score reuses the same snore score. Example: 0.3 becomes 1.2.
     */
    fun toDualWindowScores(): DualWindowScores = DualWindowScores(
        snoreScore = snoreScore * MODEL_SCORE_SCALE,
        talkingScore = talkingScore * MODEL_SCORE_SCALE,
        loudNoiseScore = noiseScore * MODEL_SCORE_SCALE,
        shortWindowSnoreScore = snoreScore * MODEL_SCORE_SCALE,
        shortWindowMovementScore = movementScore * MODEL_SCORE_SCALE
    )

    companion object {
        // Scale applied to model scores when converting to dual-window scores;
        // the stored confidence is left unscaled.
        private const val MODEL_SCORE_SCALE = 4.0f

        // Event is null, so isConfident is false.
        val EMPTY = YamnetEventResult(
            event = null,
            confidence = 0f,
            snoreScore = 0f,
            talkingScore = 0f,
            movementScore = 0f,
            noiseScore = 0f
        )
    }
}
