/*
 * The outcomes the import policy can assign to a recovery candidate.
 */
package com.bratenia.data

enum class RecoveryCandidateAction {
    SKIP_ACTIVE,
    DELETE_DUPLICATE,
    DELETE_INVALID,
    IMPORT
}
