/*
 * Carries one classification outcome, an optional event with its confidence and four category
 * scores, and rescales those scores into the DualWindowScores shape.
 */
package com.bratenia.audio

import com.bratenia.data.AudioEventType

data class YamnetEventResult(
    val event: AudioEventType?,
    val confidence: Float,
    val snoreScore: Float,
    val talkingScore: Float,
    val movementScore: Float,
    val noiseScore: Float
) {
    /**
     * True only when an event is set; confidence is not checked, so EMPTY reports false.
     */
    val isConfident: Boolean
        get() = event != null

    /**
     * Each score is multiplied by 4, so snoreScore 0.2 becomes 0.8; the one snore score fills both
     * the sustained and short snore slots.
     */
    fun toDualWindowScores(): DualWindowScores = DualWindowScores(
        sustainedSnore = snoreScore * MODEL_SCORE_SCALE,
        shortTalking = talkingScore * MODEL_SCORE_SCALE,
        shortNoise = noiseScore * MODEL_SCORE_SCALE,
        shortSnore = snoreScore * MODEL_SCORE_SCALE,
        shortMovement = movementScore * MODEL_SCORE_SCALE
    )

    companion object {
        // Scale applied to model scores when converting to dual-window scores;
        // the stored confidence is left unscaled.
        private const val MODEL_SCORE_SCALE = 4.0f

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
