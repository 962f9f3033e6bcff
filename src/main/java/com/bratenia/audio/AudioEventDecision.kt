/*
 * An immutable record of one audio decision. It holds the chosen candidate next to the model and
 * rule events, scores, features and snore-gate result it came from, along with the reason the
 * candidate won.
 */
package com.bratenia.audio

import com.bratenia.data.AudioEventType

/**
 * Snapshot of one decision produced by the audio decision engine.
 */
data class AudioEventDecision(
    val candidate: AudioEventType?,
    val modelEvent: AudioEventType?,
    val heuristicEvent: AudioEventType?,
    val modelResult: YamnetEventResult?,
    val decisionScores: DualWindowScores,
    val heuristicScores: DualWindowScores,
    val features: AudioFeatures,
    val snoreGate: SnoreGateEvaluation?,
    val movementRuleSupported: Boolean,
    val isFreshEvidence: Boolean,
    val evidenceId: Long,
    val reason: AudioDecisionReason,
    val modelCandidateRejected: Boolean,
) {
    /**
     * Reads the decision score for a type from the window that suits it. Snore uses the sustained
     * window, while talking, movement and noise use the short one. A null type gives 0f.
     */
    fun scoreFor(type: AudioEventType?): Float = when (type) {
        AudioEventType.SNORE -> decisionScores.sustainedSnore
        AudioEventType.TALKING -> decisionScores.shortTalking
        AudioEventType.MOVEMENT -> decisionScores.shortMovement
        AudioEventType.LOUD_NOISE -> decisionScores.shortNoise
        null -> 0f
    }
}
