/*
 * One calendar grid cell: a date key, day number, whether it falls in the shown month, and an
 * optional summary.
 */
package com.bratenia.ui

data class SleepDayCell(
    val dateKey: String,
    val dayOfMonth: Int,
    val inVisibleMonth: Boolean,
    val summary: SleepDaySummary?,
)
