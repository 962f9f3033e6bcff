/*
 * Tells whether recording may start and what cleanup deleted.
 */
package com.bratenia.data

data class StoragePreparationResult(
    val canRecord: Boolean,
    val deletedCount: Int = 0,
    val deletedBytes: Long = 0L,
    val status: AudioStorageStatus,
    val message: String? = null,
)
