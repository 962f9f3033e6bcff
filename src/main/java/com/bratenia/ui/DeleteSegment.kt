/*
 * Deletes one detached segment file when its path is known, then publishes the recomputed storage
 * status on Main.
 */
package com.bratenia.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BrateNiaViewModel.deleteSegment(segmentPath: String?) {
    segmentPath?.let { repository.deleteAudioFile(it) }
    val status = repository.getAudioStorageStatus()
    withContext(Dispatchers.Main) {
        uiState = uiState.copy(audioStorageStatus = status)
    }
}
