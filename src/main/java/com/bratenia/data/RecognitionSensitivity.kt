/*
 * Three levels that set how sensitive recognition is, from low to high.
 */
package com.bratenia.data

enum class RecognitionSensitivity {
    LOW,
    MEDIUM,
    HIGH
}
