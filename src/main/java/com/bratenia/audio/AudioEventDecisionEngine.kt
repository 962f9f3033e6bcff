/*
 * Merges an optional model inference with heuristic rule scores to choose at most one audio event
 * per call, and returns an AudioEventDecision recording both inputs and a reason code. The model's
 * event drives the branching. When there is no model result, or the model names no event, the
 * heuristic event is used through ruleFallback, which also applies the movement-support check. One
 * SnoreSignalGate instance is kept across calls: decide feeds it quiet windows and asks it to vet
 * model snores, so its answers depend on earlier calls until reset() forwards a reset to it.
 */
package com.bratenia.audio

import com.bratenia.data.AudioEventType
import com.bratenia.data.RecognitionSensitivity

class AudioEventDecisionEngine(
    private val snoreSignalGate: SnoreSignalGate = SnoreSignalGate(),
) {
    fun decide(
        modelInference: YamnetInference?,
        heuristicScores: DualWindowScores,
        heuristicEvent: AudioEventType?,
        features: AudioFeatures,
        sensitivity: RecognitionSensitivity,
        hasActiveSnore: Boolean,
        nowMillis: Long
    ): AudioEventDecision {
        val modelResult = modelInference?.result
        val modelEvent = modelResult?.event
        // Computed once from the heuristic scores. It gates movement both in the rule fallback and
        // when the model reports movement.
        val movementRuleSupported = SleepAnalyzer.supportsMovement(features, heuristicScores, sensitivity)
        // Quiet windows reach the gate only when a model inference exists and neither the model
        // nor the rules found an event. Calls without any inference leave the gate untouched.
        if (modelInference != null && modelEvent == null && heuristicEvent == null) {
            snoreSignalGate.observeQuietWindow(features.volume, features.decibel)
        }
        // With no inference, evidence counts as fresh and is keyed by the current time. With an
        // inference, the key is its analyzedAt, so the same inference object gives the same
        // evidenceId on every call.
        val isFreshEvidence = modelInference?.isFresh ?: true
        val evidenceId = modelInference?.analyzedAt ?: nowMillis
        // No model result means a pure rule decision. No reason is passed, so the reason becomes
        // NO_EVENT or RULE_FALLBACK and modelCandidateRejected stays false.
        if (modelResult == null) {
            return ruleFallback(
                heuristicEvent = heuristicEvent,
                movementRuleSupported = movementRuleSupported,
                heuristicScores = heuristicScores,
                modelEvent = modelEvent,
                modelResult = modelResult,
                features = features,
                isFreshEvidence = isFreshEvidence,
                evidenceId = evidenceId,
            )
        }
        // Converted once. Branches that accept the model's view report these scores, while
        // branches where a rule snore overrides the model report heuristicScores instead.
        val modelScores = modelResult.toDualWindowScores()
        return when (modelEvent) {
            AudioEventType.SNORE -> {
                // The gate is evaluated on every model snore, but its verdict only matters when no
                // snore is already active. An ongoing snore is continued even if the gate would
                // refuse it.
                val snoreGate = snoreSignalGate.evaluateModelSnore(features.volume, features.decibel, sensitivity)
                if (!hasActiveSnore && !snoreGate.allowed) {
                    // The rejected model snore falls back to the rule candidate. Passing an
                    // explicit reason makes ruleFallback flag modelCandidateRejected. A heuristic
                    // MOVEMENT without movement support still ends with a null candidate under
                    // MODEL_SNORE_REJECTED_RULE_FALLBACK.
                    ruleFallback(
                        heuristicEvent = heuristicEvent,
                        movementRuleSupported = movementRuleSupported,
                        heuristicScores = heuristicScores,
                        modelEvent = modelEvent,
                        modelResult = modelResult,
                        features = features,
                        isFreshEvidence = isFreshEvidence,
                        evidenceId = evidenceId,
                        reason = if (heuristicEvent != null) AudioDecisionReason.MODEL_SNORE_REJECTED_RULE_FALLBACK else AudioDecisionReason.MODEL_SNORE_REJECTED_NO_EVENT,
                        snoreGate = snoreGate,
                    )
                } else {
                    makeDecision(
                        modelEvent = modelEvent,
                        heuristicEvent = heuristicEvent,
                        modelResult = modelResult,
                        heuristicScores = heuristicScores,
                        features = features,
                        movementRuleSupported = movementRuleSupported,
                        isFreshEvidence = isFreshEvidence,
                        evidenceId = evidenceId,
                        candidate = AudioEventType.SNORE,
                        reason = if (hasActiveSnore) AudioDecisionReason.MODEL_SNORE_CONTINUED else AudioDecisionReason.MODEL_SNORE_ACCEPTED,
                        decisionScores = modelScores,
                        snoreGate = snoreGate,
                    )
                }
            }
            AudioEventType.TALKING -> {
                // A rule-detected snore outranks the model's talking label. The decision then
                // carries heuristic scores and marks the model candidate as rejected.
                if (heuristicEvent == AudioEventType.SNORE) {
                    makeDecision(
                        modelEvent = modelEvent,
                        heuristicEvent = heuristicEvent,
                        modelResult = modelResult,
                        heuristicScores = heuristicScores,
                        features = features,
                        movementRuleSupported = movementRuleSupported,
                        isFreshEvidence = isFreshEvidence,
                        evidenceId = evidenceId,
                        candidate = AudioEventType.SNORE,
                        reason = AudioDecisionReason.MODEL_TALKING_OVERRIDDEN_BY_RULE_SNORE,
                        decisionScores = heuristicScores,
                        modelCandidateRejected = true,
                    )
                } else {
                    makeDecision(
                        modelEvent = modelEvent,
                        heuristicEvent = heuristicEvent,
                        modelResult = modelResult,
                        heuristicScores = heuristicScores,
                        features = features,
                        movementRuleSupported = movementRuleSupported,
                        isFreshEvidence = isFreshEvidence,
                        evidenceId = evidenceId,
                        candidate = AudioEventType.TALKING,
                        reason = AudioDecisionReason.MODEL_TALKING_ACCEPTED,
                        decisionScores = modelScores,
                    )
                }
            }
            AudioEventType.LOUD_NOISE -> {
                // Loud noise from the model is accepted with no gate, rule or support check.
                makeDecision(
                    modelEvent = modelEvent,
                    heuristicEvent = heuristicEvent,
                    modelResult = modelResult,
                    heuristicScores = heuristicScores,
                    features = features,
                    movementRuleSupported = movementRuleSupported,
                    isFreshEvidence = isFreshEvidence,
                    evidenceId = evidenceId,
                    candidate = AudioEventType.LOUD_NOISE,
                    reason = AudioDecisionReason.MODEL_NOISE_ACCEPTED,
                    decisionScores = modelScores,
                )
            }
            AudioEventType.MOVEMENT -> {
                // Order matters here. Rule-supported movement wins first, then a rule snore, then
                // snore recovery from the model's own scores, and otherwise the movement is
                // dropped.
                when {
                    movementRuleSupported -> {
                        makeDecision(
                            modelEvent = modelEvent,
                            heuristicEvent = heuristicEvent,
                            modelResult = modelResult,
                            heuristicScores = heuristicScores,
                            features = features,
                            movementRuleSupported = movementRuleSupported,
                            isFreshEvidence = isFreshEvidence,
                            evidenceId = evidenceId,
                            candidate = AudioEventType.MOVEMENT,
                            reason = AudioDecisionReason.MODEL_MOVEMENT_CONFIRMED,
                            decisionScores = modelScores,
                        )
                    }
                    heuristicEvent == AudioEventType.SNORE -> {
                        makeDecision(
                            modelEvent = modelEvent,
                            heuristicEvent = heuristicEvent,
                            modelResult = modelResult,
                            heuristicScores = heuristicScores,
                            features = features,
                            movementRuleSupported = movementRuleSupported,
                            isFreshEvidence = isFreshEvidence,
                            evidenceId = evidenceId,
                            candidate = AudioEventType.SNORE,
                            reason = AudioDecisionReason.MODEL_MOVEMENT_OVERRIDDEN_BY_RULE_SNORE,
                            decisionScores = heuristicScores,
                            modelCandidateRejected = true,
                        )
                    }
                    // Recovery needs the model's snore score to reach the sensitivity threshold
                    // and its movement score to exceed the snore score by at most 0.40. For
                    // example, with snore 0.50 meeting the threshold, movement 0.85 recovers (0.85
                    // ≤ 0.90) but movement 0.95 does not.
                    modelSnoreCanRecover(modelResult, sensitivity) -> {
                        val snoreGate = snoreSignalGate.evaluateModelSnore(features.volume, features.decibel, sensitivity)
                        if (!hasActiveSnore && !snoreGate.allowed) {
                            // The gate refuses a new snore here, so nothing is reported. The
                            // scores are EMPTY, but the gate evaluation is kept for inspection.
                            makeDecision(
                                modelEvent = modelEvent,
                                heuristicEvent = heuristicEvent,
                                modelResult = modelResult,
                                heuristicScores = heuristicScores,
                                features = features,
                                movementRuleSupported = movementRuleSupported,
                                isFreshEvidence = isFreshEvidence,
                                evidenceId = evidenceId,
                                candidate = null,
                                reason = AudioDecisionReason.MODEL_MOVEMENT_REJECTED_NO_EVENT,
                                decisionScores = DualWindowScores.EMPTY,
                                snoreGate = snoreGate,
                                modelCandidateRejected = true,
                            )
                        } else {
                            // Reported as snore with the model's scores. The model's movement
                            // label is still flagged as rejected.
                            makeDecision(
                                modelEvent = modelEvent,
                                heuristicEvent = heuristicEvent,
                                modelResult = modelResult,
                                heuristicScores = heuristicScores,
                                features = features,
                                movementRuleSupported = movementRuleSupported,
                                isFreshEvidence = isFreshEvidence,
                                evidenceId = evidenceId,
                                candidate = AudioEventType.SNORE,
                                reason = AudioDecisionReason.MODEL_MOVEMENT_RECOVERED_AS_SNORE,
                                decisionScores = modelScores,
                                snoreGate = snoreGate,
                                modelCandidateRejected = true,
                            )
                        }
                    }
                    else -> {
                        // Unsupported movement with no snore evidence gives no event and empty
                        // scores.
                        makeDecision(
                            modelEvent = modelEvent,
                            heuristicEvent = heuristicEvent,
                            modelResult = modelResult,
                            heuristicScores = heuristicScores,
                            features = features,
                            movementRuleSupported = movementRuleSupported,
                            isFreshEvidence = isFreshEvidence,
                            evidenceId = evidenceId,
                            candidate = null,
                            reason = AudioDecisionReason.MODEL_MOVEMENT_REJECTED_NO_EVENT,
                            decisionScores = DualWindowScores.EMPTY,
                            modelCandidateRejected = true,
                        )
                    }
                }
            }
            // The model ran but named no event, so the rules decide. If the rules also found
            // nothing, the quiet window was already fed to the gate above.
            null -> {
                ruleFallback(
                    heuristicEvent = heuristicEvent,
                    movementRuleSupported = movementRuleSupported,
                    heuristicScores = heuristicScores,
                    modelEvent = modelEvent,
                    modelResult = modelResult,
                    features = features,
                    isFreshEvidence = isFreshEvidence,
                    evidenceId = evidenceId,
                )
            }
        }
    }

    /**
     * Only assembles the record and keeps no state. By default there is no gate evaluation and the
     * model candidate is not marked rejected.
     */
    private fun makeDecision(
        modelEvent: AudioEventType?,
        heuristicEvent: AudioEventType?,
        modelResult: YamnetEventResult?,
        heuristicScores: DualWindowScores,
        features: AudioFeatures,
        movementRuleSupported: Boolean,
        isFreshEvidence: Boolean,
        evidenceId: Long,
        candidate: AudioEventType?,
        reason: AudioDecisionReason,
        decisionScores: DualWindowScores,
        snoreGate: SnoreGateEvaluation? = null,
        modelCandidateRejected: Boolean = false,
    ): AudioEventDecision {
        return AudioEventDecision(
            candidate = candidate,
            modelEvent = modelEvent,
            heuristicEvent = heuristicEvent,
            modelResult = modelResult,
            decisionScores = decisionScores,
            heuristicScores = heuristicScores,
            features = features,
            snoreGate = snoreGate,
            movementRuleSupported = movementRuleSupported,
            isFreshEvidence = isFreshEvidence,
            evidenceId = evidenceId,
            reason = reason,
            modelCandidateRejected = modelCandidateRejected,
        )
    }

    private fun ruleFallback(
        heuristicEvent: AudioEventType?,
        movementRuleSupported: Boolean,
        heuristicScores: DualWindowScores,
        modelEvent: AudioEventType?,
        modelResult: YamnetEventResult?,
        features: AudioFeatures,
        isFreshEvidence: Boolean,
        evidenceId: Long,
        reason: AudioDecisionReason? = null,
        snoreGate: SnoreGateEvaluation? = null,
    ): AudioEventDecision {
        // Heuristic movement survives only when the movement rule supports it. Any other heuristic
        // event passes through unchanged, and null stays null.
        val candidate = when {
            heuristicEvent == AudioEventType.MOVEMENT && movementRuleSupported -> AudioEventType.MOVEMENT
            heuristicEvent == AudioEventType.MOVEMENT -> null
            heuristicEvent != null -> heuristicEvent
            else -> null
        }
        // A caller-supplied reason wins and sets modelCandidateRejected to true. Otherwise the
        // reason is derived from whether a candidate survived. Decision scores are always the
        // heuristic ones.
        return makeDecision(
            modelEvent = modelEvent,
            heuristicEvent = heuristicEvent,
            modelResult = modelResult,
            heuristicScores = heuristicScores,
            features = features,
            movementRuleSupported = movementRuleSupported,
            isFreshEvidence = isFreshEvidence,
            evidenceId = evidenceId,
            candidate = candidate,
            reason = reason ?: if (candidate == null) AudioDecisionReason.NO_EVENT else AudioDecisionReason.RULE_FALLBACK,
            decisionScores = heuristicScores,
            snoreGate = snoreGate,
            modelCandidateRejected = reason != null,
        )
    }

    /**
     * Forwards to the gate's reset, which is the only state this engine holds.
     */
    fun reset() {
        snoreSignalGate.reset()
    }

    /**
     * Applied only after the model labelled movement that neither the movement rule nor a rule
     * snore confirmed.
     */
    private fun modelSnoreCanRecover(
        modelResult: YamnetEventResult,
        sensitivity: RecognitionSensitivity,
    ): Boolean {
        val snoreThreshold = yamnetThresholdFor(AudioEventType.SNORE, sensitivity)
        return modelResult.snoreScore >= snoreThreshold &&
            modelResult.movementScore <= modelResult.snoreScore + MOVEMENT_SNORE_RECOVERY_MARGIN
    }

    private companion object {
        /**
         * The largest amount by which movementScore may exceed snoreScore and still allow recovery
         * as snore.
         */
        const val MOVEMENT_SNORE_RECOVERY_MARGIN = 0.40f
    }
}
