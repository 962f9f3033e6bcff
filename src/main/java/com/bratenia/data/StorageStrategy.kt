/*
 * Selects between user cleanup and automatically deleting the oldest recordings.
 */
package com.bratenia.data

enum class StorageStrategy {
    REQUIRE_CLEANUP,
    AUTO_DELETE_OLDEST,
}
