package com.bratenia.ui

import com.bratenia.update.UpdateInfo

/**
 * The update page's state: a check or a download under way, what was found, and a message.
 */
data class UpdateState(
    val endpointConfigured: Boolean = false,
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val latestInfo: UpdateInfo? = null,
    val downloadedApkPath: String? = null,
    val message: String? = null,
    val errorMessage: String? = null,
)
