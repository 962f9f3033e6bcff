/*
 * Deletes every given audio file and the raw playback cache, then publishes the recomputed storage
 * status to uiState on the main dispatcher.
 */
package com.bratenia.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun BrateNiaViewModel.clearAllAudio(paths: List<String>) {
    paths.forEach { repository.deleteAudioFile(it) }
    // Also drop the cached raw playback data
    File(application.cacheDir, "raw_playback").deleteRecursively()
    val storage = repository.getAudioStorageStatus()
    withContext(Dispatchers.Main) {
        uiState = uiState.copy(audioStorageStatus = storage)
    }
}
