/*
 * Pairs a label index with its display name and a lowercase form computed under the US locale.
 */
package com.bratenia.audio

import java.util.Locale

internal data class YamnetLabel(
    val index: Int,
    val displayName: String
) {
    val normalizedName: String = displayName.lowercase(Locale.US)
}
