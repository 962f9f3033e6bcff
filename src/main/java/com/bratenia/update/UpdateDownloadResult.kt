/*
 * A download yields the saved APK file or a failure message.
 */
package com.bratenia.update

import java.io.File

sealed interface UpdateDownloadResult {
    data class Success(val apkFile: File) : UpdateDownloadResult

    data class Failed(val message: String) : UpdateDownloadResult
}
