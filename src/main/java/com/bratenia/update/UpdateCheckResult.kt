/*
 * Outcome of an update check: no address, nothing newer, a newer version, or a failure message.
 */
package com.bratenia.update

sealed interface UpdateCheckResult {
    /** The build names no update address. */
    data object NotConfigured : UpdateCheckResult

    data object NoUpdate : UpdateCheckResult

    data class UpdateAvailable(val info: UpdateInfo) : UpdateCheckResult

    data class Failed(val message: String) : UpdateCheckResult
}
