/*
 * Turns a stream of per-frame AudioEventDecision results into a stable event label with
 * hysteresis. classify is the only entry point. With no active event, it builds a pending entry
 * that needs enough distinct fresh evidence over enough time. With an active event, it confirms
 * it, holds it through short gaps, or tracks a pending switch under stricter snore-specific gates.
 * After a snore is released, a 60-second recent-snore context keeps reporting SNORE and lets snore
 * resume without re-confirmation. All timing state lives in mutable fields, so each instance
 * follows one stream's timeline, and reset clears it all.
 */
package com.bratenia.audio

import com.bratenia.data.AudioEventType

/**
 * 整合模型/启发式分数、证据新鲜度与时间连续性的事件状态机。
 */
class EventClassifier(
    private val hysteresisMargin: Float = 0.4f,
) {
    /**
     * Confirmed event; null while idle, including while only the recent-snore context is reporting
     * SNORE.
     */
    private var currentEvent: AudioEventType? = null
    /**
     * Pending entry candidate, when it was first seen, how many distinct fresh evidence ids backed
     * it, and the last id counted so a repeated id is not counted twice; Long.MIN_VALUE marks none
     * recorded.
     */
    private var pendingEntryEvent: AudioEventType? = null
    private var pendingEntryStartedAt: Long = 0L
    private var pendingEntryEvidenceCount: Int = 0
    private var pendingEntryEvidenceId: Long = Long.MIN_VALUE
    /**
     * Same bookkeeping for a proposed switch away from the active or contextual snore event.
     */
    private var pendingSwitchEvent: AudioEventType? = null
    private var pendingSwitchStartedAt: Long = 0L
    private var pendingSwitchEvidenceCount: Int = 0
    private var pendingSwitchEvidenceId: Long = Long.MIN_VALUE
    /**
     * Start of an unbroken run of null candidates while an event is active; every other outcome
     * clears it, so the 2 s release needs consecutive null frames.
     */
    private var pendingNoEventStartedAt: Long? = null
    /**
     * Time in nowMillis units until which a released snore still shapes results; 0 means no
     * context.
     */
    private var recentSnoreContextUntil: Long = 0L

    /**
     * Returns the label to report now, which can differ from currentEvent inside the recent-snore
     * context; nowMillis drives every timer.
     */
    fun classify(decision: AudioEventDecision, nowMillis: Long = System.currentTimeMillis()): AudioEventType? {
        val candidate = decision.candidate
        // Checked first so an expired context is cleared, along with its pending switch, before
        // the ordinary idle path runs.
        if (currentEvent == null && hasRecentSnoreContext(nowMillis)) {
            return classifyWithinRecentSnoreContext(decision, nowMillis)
        }

        val active = currentEvent
        when {
            active == null -> {
                val entered = confirmEntry(decision, nowMillis)
                if (entered != null) {
                    currentEvent = entered
                    pendingNoEventStartedAt = null
                }
                return entered
            }
            // Agreement with the active event cancels any pending entry, switch or release.
            candidate == active -> {
                resetPendingEntry()
                resetPendingSwitch()
                pendingNoEventStartedAt = null
                return active
            }
            candidate == null -> {
                resetPendingEntry()
                // A lingering snore score (sustained at least 0.9 or short at least 1.0) keeps
                // SNORE alive without a candidate and restarts the release timer.
                if (active == AudioEventType.SNORE &&
                    isSnoreKeepAlive(decision.decisionScores)
                ) {
                    pendingNoEventStartedAt = null
                    resetPendingSwitch()
                    return active
                }
                // Example: nulls at 0, 500, 1500 and 2000 ms release the event on the 2000 ms
                // call; a non-null candidate in between clears the hold.
                val holdStartedAt = pendingNoEventStartedAt ?: nowMillis.also {
                    pendingNoEventStartedAt = it
                }
                if (nowMillis - holdStartedAt >= NO_EVENT_RELEASE_MS) {
                    // Releasing snore opens a 60 s context in which classify still reports SNORE.
                    if (active == AudioEventType.SNORE) {
                        recentSnoreContextUntil = nowMillis + RECENT_SNORE_CONTEXT_MS
                    }
                    currentEvent = null
                    pendingNoEventStartedAt = null
                    resetPendingSwitch()
                    return null
                }
                return active
            }
            else -> {
                pendingNoEventStartedAt = null
                resetPendingEntry()
                // Stale evidence neither advances nor cancels a pending switch.
                if (!decision.isFreshEvidence) return active

                // A failed gate on fresh evidence restarts the switch, so the gate must pass on
                // every fresh frame throughout the delay.
                if (!canSwitch(active, candidate, decision)) {
                    resetPendingSwitch()
                    return active
                }

                if (trackPendingSwitch(active, candidate, decision, nowMillis)) {
                    currentEvent = candidate
                    recentSnoreContextUntil = 0L
                    resetPendingSwitch()
                }
                return currentEvent
            }
        }
    }

    /**
     * Reflects only the confirmed event, so it is false during the recent-snore context even when
     * classify returns SNORE.
     */
    fun hasActiveSnore(): Boolean = currentEvent == AudioEventType.SNORE

    /**
     * Returns to idle and drops the snore context too.
     */
    fun reset() {
        currentEvent = null
        resetPendingEntry()
        resetPendingSwitch()
        pendingNoEventStartedAt = null
        recentSnoreContextUntil = 0L
    }

    /**
     * Entry needs both minimumDurationMillis since the candidate was first seen and
     * minimumFreshEvidence distinct ids; a different candidate restarts both counters.
     */
    private fun confirmEntry(decision: AudioEventDecision, nowMillis: Long): AudioEventType? {
        val candidate = decision.candidate ?: run {
            // Fresh evidence with no candidate breaks the streak; stale frames leave it untouched.
            if (decision.isFreshEvidence) resetPendingEntry()
            return null
        }
        // Stale or already-counted evidence cannot advance entry.
        if (!decision.isFreshEvidence || decision.evidenceId == pendingEntryEvidenceId) {
            return null
        }
        if (pendingEntryEvent != candidate) {
            pendingEntryEvent = candidate
            pendingEntryStartedAt = nowMillis
            pendingEntryEvidenceCount = 0
            pendingEntryEvidenceId = Long.MIN_VALUE
        }

        pendingEntryEvidenceId = decision.evidenceId
        pendingEntryEvidenceCount += 1
        // Example: weak SNORE with fresh ids at 0, 1000, 2000 and 3000 ms reaches 4 ids and 3000
        // ms on the last call; LOUD_NOISE scoring at least 3.0 enters on its first fresh id.
        val requirement = entryRequirement(candidate, decision.scoreFor(candidate))
        val elapsed = nowMillis - pendingEntryStartedAt
        return if (
            elapsed >= requirement.minimumDurationMillis &&
            pendingEntryEvidenceCount >= requirement.minimumFreshEvidence
        ) {
            resetPendingEntry()
            candidate
        } else {
            null
        }
    }

    /**
     * Runs while idle inside the snore context. A SNORE candidate resumes snore at once. Other
     * candidates must pass the snore exit gates and switch delay, and each such call extends the
     * context by 60 s from now while still reporting SNORE.
     */
    private fun classifyWithinRecentSnoreContext(
        decision: AudioEventDecision,
        nowMillis: Long,
    ): AudioEventType? {
        resetPendingEntry()
        pendingNoEventStartedAt = null

        val candidate = decision.candidate
        // A null candidate reports nothing and does not extend the context, so a run of null
        // frames lets it lapse.
        if (candidate == null) {
            if (decision.isFreshEvidence) {
                resetPendingSwitch()
            }
            return null
        }

        if (candidate == AudioEventType.SNORE) {
            currentEvent = AudioEventType.SNORE
            recentSnoreContextUntil = 0L
            resetPendingSwitch()
            return AudioEventType.SNORE
        }

        if (!decision.isFreshEvidence || !canSwitch(AudioEventType.SNORE, candidate, decision)) {
            if (decision.isFreshEvidence) {
                resetPendingSwitch()
            }
            recentSnoreContextUntil = nowMillis + RECENT_SNORE_CONTEXT_MS
            return AudioEventType.SNORE
        }

        if (trackPendingSwitch(AudioEventType.SNORE, candidate, decision, nowMillis)) {
            currentEvent = candidate
            recentSnoreContextUntil = 0L
            resetPendingSwitch()
            return candidate
        }

        recentSnoreContextUntil = nowMillis + RECENT_SNORE_CONTEXT_MS
        return AudioEventType.SNORE
    }

    /**
     * Outside snore, the proposed score must beat the current one by hysteresisMargin; e.g.
     * current 1.0 with the default 0.4 needs at least 1.4.
     */
    private fun canSwitch(
        current: AudioEventType,
        proposed: AudioEventType,
        decision: AudioEventDecision,
    ): Boolean {
        if (current == AudioEventType.SNORE) {
            return canSwitchFromSnore(proposed, decision)
        }
        return decision.scoreFor(proposed) >= decision.scoreFor(current) + hysteresisMargin
    }

    /**
     * Leaving snore uses absolute thresholds instead of the margin: the snore score must have
     * dropped, and the new event's short score must be high and clearly above it.
     */
    private fun canSwitchFromSnore(
        proposed: AudioEventType,
        decision: AudioEventDecision,
    ): Boolean = when (proposed) {
        AudioEventType.SNORE -> true
        AudioEventType.TALKING -> {
            val dual = decision.decisionScores
            val heuristics = decision.heuristicScores
            val recentSnoreSubsided = dual.sustainedSnore <= SNORE_TO_TALKING_MAX_SNORE_SCORE
            // Example: sustainedSnore 1.0 with shortTalking 1.7 fails (1.7 < 1.8); shortTalking
            // 1.8 passes if the heuristic sustained snore is also at most 1.2.
            val dualTalkingStrong = dual.shortTalking >= SNORE_TO_TALKING_MIN_TALKING_SCORE &&
                dual.shortTalking >= dual.sustainedSnore + SNORE_TO_TALKING_MARGIN
            val heuristicSnoreSubsided = heuristics.sustainedSnore <= SNORE_TO_TALKING_MAX_SNORE_SCORE
            recentSnoreSubsided && dualTalkingStrong && heuristicSnoreSubsided
        }
        AudioEventType.MOVEMENT -> {
            val dual = decision.decisionScores
            val heuristics = decision.heuristicScores
            // Movement needs the model event, its rule check and both score sets to agree.
            val modelSaysMovement = decision.modelEvent == AudioEventType.MOVEMENT && decision.movementRuleSupported
            val dualMovementStrong = dual.sustainedSnore <= SNORE_TO_MOVEMENT_MAX_SNORE_SCORE &&
                dual.shortMovement >= SNORE_TO_MOVEMENT_MIN_MOVEMENT_SCORE &&
                dual.shortMovement >= dual.sustainedSnore + SNORE_TO_MOVEMENT_MARGIN
            val heuristicMovementStrong = heuristics.sustainedSnore <= SNORE_TO_MOVEMENT_MAX_SNORE_SCORE &&
                heuristics.shortMovement >= SNORE_TO_MOVEMENT_MIN_MOVEMENT_SCORE &&
                heuristics.shortMovement >= heuristics.sustainedSnore + SNORE_TO_MOVEMENT_MARGIN
            modelSaysMovement && dualMovementStrong && heuristicMovementStrong
        }
        AudioEventType.LOUD_NOISE -> {
            val dual = decision.decisionScores
            // Loud noise is gated on the decision scores alone.
            dual.sustainedSnore <= SNORE_TO_NOISE_MAX_SNORE_SCORE &&
                dual.shortNoise >= SNORE_TO_NOISE_MIN_NOISE_SCORE &&
                dual.shortNoise >= dual.sustainedSnore + SNORE_TO_NOISE_MARGIN
        }
    }

    /**
     * Counts distinct evidence ids for the proposed event and reports readiness once both the
     * pair-specific delay and 2 ids are reached; freshness is checked by the callers, not here.
     */
    private fun trackPendingSwitch(
        current: AudioEventType,
        proposed: AudioEventType,
        decision: AudioEventDecision,
        nowMillis: Long,
    ): Boolean {
        if (pendingSwitchEvent != proposed) {
            pendingSwitchEvent = proposed
            pendingSwitchStartedAt = nowMillis
            pendingSwitchEvidenceCount = 0
            pendingSwitchEvidenceId = Long.MIN_VALUE
        }
        if (decision.evidenceId != pendingSwitchEvidenceId) {
            pendingSwitchEvidenceId = decision.evidenceId
            pendingSwitchEvidenceCount += 1
        }
        val elapsed = nowMillis - pendingSwitchStartedAt
        // Example: SNORE to MOVEMENT proposed at 0 ms with fresh ids at 0 and 4000 ms is still
        // pending at 4000 ms and switches on a fresh call at 8000 ms.
        return elapsed >= requiredSwitchDelayMillis(current, proposed) &&
            pendingSwitchEvidenceCount >= MIN_SWITCH_FRESH_EVIDENCE
    }

    /**
     * Strong scores shorten snore entry and let loud noise enter immediately; talking and movement
     * have one fixed requirement each.
     */
    private fun entryRequirement(type: AudioEventType, score: Float): EntryRequirement = when (type) {
        AudioEventType.SNORE -> if (score >= STRONG_EVENT_SCORE) {
            EntryRequirement(STRONG_SNORE_CONFIRM_MS, STRONG_SNORE_FRESH_EVIDENCE)
        } else {
            EntryRequirement(SNORE_CONFIRM_MS, SNORE_FRESH_EVIDENCE)
        }
        AudioEventType.TALKING -> EntryRequirement(TALKING_CONFIRM_MS, TALKING_FRESH_EVIDENCE)
        AudioEventType.MOVEMENT -> EntryRequirement(MOVEMENT_CONFIRM_MS, MOVEMENT_FRESH_EVIDENCE)
        AudioEventType.LOUD_NOISE -> if (score >= STRONG_EVENT_SCORE) {
            EntryRequirement(0L, 1)
        } else {
            EntryRequirement(NOISE_CONFIRM_MS, NOISE_FRESH_EVIDENCE)
        }
    }

    /**
     * SNORE to LOUD_NOISE falls under SNORE_TO_OTHER_CONFIRM_MS (4 s); switches between non-snore
     * events, or into SNORE, wait 1 s.
     */
    private fun requiredSwitchDelayMillis(
        current: AudioEventType,
        proposed: AudioEventType,
    ): Long = when {
        current == AudioEventType.SNORE && proposed == AudioEventType.MOVEMENT -> SNORE_TO_MOVEMENT_CONFIRM_MS
        current == AudioEventType.SNORE && proposed == AudioEventType.TALKING -> SNORE_TO_TALKING_CONFIRM_MS
        current == AudioEventType.SNORE -> SNORE_TO_OTHER_CONFIRM_MS
        else -> DEFAULT_SWITCH_CONFIRM_MS
    }

    private fun hasRecentSnoreContext(nowMillis: Long): Boolean {
        // The until time is inclusive; once it has passed, the context and any switch it was
        // tracking are dropped.
        if (recentSnoreContextUntil <= 0L) return false
        if (nowMillis <= recentSnoreContextUntil) {
            return true
        }
        recentSnoreContextUntil = 0L
        resetPendingSwitch()
        return false
    }

    private fun resetPendingEntry() {
        pendingEntryEvent = null
        pendingEntryStartedAt = 0L
        pendingEntryEvidenceCount = 0
        pendingEntryEvidenceId = Long.MIN_VALUE
    }

    private fun resetPendingSwitch() {
        pendingSwitchEvent = null
        pendingSwitchStartedAt = 0L
        pendingSwitchEvidenceCount = 0
        pendingSwitchEvidenceId = Long.MIN_VALUE
    }

    /**
     * Either the long or the short window can keep snore alive.
     */
    private fun isSnoreKeepAlive(scores: DualWindowScores): Boolean =
        scores.sustainedSnore >= SNORE_KEEP_ALIVE_SCORE ||
            scores.shortSnore >= SHORT_SNORE_KEEP_ALIVE_SCORE

    private data class EntryRequirement(
        val minimumDurationMillis: Long,
        val minimumFreshEvidence: Int,
    )

    /**
     * Times are in nowMillis units; score thresholds compare against the decision and heuristic
     * scores.
     */
    private companion object {
        private const val DEFAULT_SWITCH_CONFIRM_MS = 1_000L
        private const val MIN_SWITCH_FRESH_EVIDENCE = 2
        private const val TALKING_CONFIRM_MS = 1_000L
        private const val TALKING_FRESH_EVIDENCE = 2
        private const val MOVEMENT_CONFIRM_MS = 1_000L
        private const val MOVEMENT_FRESH_EVIDENCE = 2
        private const val SNORE_KEEP_ALIVE_SCORE = 0.9f
        private const val SHORT_SNORE_KEEP_ALIVE_SCORE = 1.0f
        private const val SNORE_TO_MOVEMENT_CONFIRM_MS = 8_000L
        private const val SNORE_TO_MOVEMENT_MAX_SNORE_SCORE = 1.0f
        private const val SNORE_TO_MOVEMENT_MIN_MOVEMENT_SCORE = 1.8f
        private const val SNORE_TO_MOVEMENT_MARGIN = 1.0f
        private const val SNORE_TO_TALKING_CONFIRM_MS = 4_000L
        private const val SNORE_TO_TALKING_MAX_SNORE_SCORE = 1.2f
        private const val SNORE_TO_TALKING_MIN_TALKING_SCORE = 1.6f
        private const val SNORE_TO_TALKING_MARGIN = 0.8f
        private const val SNORE_TO_NOISE_MAX_SNORE_SCORE = 1.0f
        private const val SNORE_TO_NOISE_MIN_NOISE_SCORE = 1.8f
        private const val SNORE_TO_NOISE_MARGIN = 1.0f
        private const val SNORE_TO_OTHER_CONFIRM_MS = 4_000L
        private const val NOISE_CONFIRM_MS = 1_000L
        private const val NOISE_FRESH_EVIDENCE = 2
        private const val STRONG_SNORE_CONFIRM_MS = 2_000L
        private const val STRONG_SNORE_FRESH_EVIDENCE = 3
        private const val SNORE_CONFIRM_MS = 3_000L
        private const val SNORE_FRESH_EVIDENCE = 4
        /**
         * Score at which snore entry takes the shorter path and loud-noise entry becomes
         * immediate.
         */
        private const val STRONG_EVENT_SCORE = 3.0f
        private const val NO_EVENT_RELEASE_MS = 2_000L
        private const val RECENT_SNORE_CONTEXT_MS = 60_000L
    }
}
