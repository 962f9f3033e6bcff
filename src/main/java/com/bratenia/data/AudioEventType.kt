/*
 * Kinds of detected sound, each with a display label and file-name prefix.
 */
package com.bratenia.data

enum class AudioEventType(val label: String, val filePrefix: String) {
    SNORE("鼾声", "snore"),
    TALKING("呓语", "talking"),
    MOVEMENT("动作声", "movement"),
    LOUD_NOISE("大声环境噪声", "noise");

    companion object {
        /**
         * Exact, case-sensitive match; unknown names give null.
         */
        fun fromName(name: String): AudioEventType? {
            return entries.firstOrNull { it.name == name }
        }
    }
}
