package com.bratenia.ui

/** 主界面分区（录音 / 睡眠 / 设置）。 */
enum class MainTab {
    /**
     * Declaration order fixes each constant's ordinal and its position in entries, so reordering
     * changes both.
     */
    Record,

    Sleep,

    Settings,
}
