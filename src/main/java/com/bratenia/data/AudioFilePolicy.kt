/*
 * Decides whether raw audio is written, clears audio fields on a record, and picks the reaction to
 * a storage shortage by strategy.
 */
package com.bratenia.data

object AudioFilePolicy {
    fun shouldWriteRawAudio(settings: SleepSettings): Boolean {
        return settings.keepRawAudio
    }

    /**
     * Clears only the path; segmentCount stays as it was, unlike markAllAudioDeleted.
     */
    fun markAudioDeleted(record: SleepRecord): SleepRecord {
        return record.copy(audioPath = null)
    }

    fun markAllAudioDeleted(record: SleepRecord): SleepRecord {
        return record.copy(
            audioPath = null,
            segmentCount = 0
        )
    }

    /**
     * Needs a cleanup condition; since the strategy can't equal both values, this and
     * shouldAutoDelete are never both true.
     */
    fun shouldBlockRecording(settings: SleepSettings, status: AudioStorageStatus): Boolean {
        return settings.storageStrategy == StorageStrategy.REQUIRE_CLEANUP && status.needsCleanup
    }

    fun shouldAutoDelete(settings: SleepSettings, status: AudioStorageStatus): Boolean {
        return settings.storageStrategy == StorageStrategy.AUTO_DELETE_OLDEST && status.needsCleanup
    }
}
