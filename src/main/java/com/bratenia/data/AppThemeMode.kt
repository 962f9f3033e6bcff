/*
 * Theme choices: follow the system setting or force light or dark.
 */
package com.bratenia.data

enum class AppThemeMode {
    SYSTEM,
    LIGHT,
    DARK
}
