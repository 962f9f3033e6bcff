/*
 * Holds per-window event scores for one decision; EMPTY is all zeros.
 */
package com.bratenia.audio

data class DualWindowScores(
    val shortSnore: Float,
    val shortTalking: Float,
    val shortNoise: Float,
    val sustainedSnore: Float,
    val shortMovement: Float = 0f,
) {
    companion object {
        val EMPTY = DualWindowScores(0f, 0f, 0f, 0f, 0f)
    }
}
