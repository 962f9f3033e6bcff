/*
 * An empty class with no members, state or behavior.
 */
package com.bratenia.audio

class AudioEventDecisionExternalSyntheticBackport0
