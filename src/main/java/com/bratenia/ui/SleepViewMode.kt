/*
 * Chooses whether the report shows one day or a month.
 */
package com.bratenia.ui

/** 报告的日 / 月视图。 */
enum class SleepViewMode(val label: String) {
    DAY("日报告"),
    MONTH("月报告"),
}
