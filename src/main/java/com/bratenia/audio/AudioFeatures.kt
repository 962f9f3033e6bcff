package com.bratenia.audio

/**
 * 音频特征数据类
 * @param volume 音量
 * @param frequency 主频率
 * @param decibel 分贝 dB
 * @param lowFreqRatio 低频占比
 * @param modulationIndex 包络调制强度
 */
data class AudioFeatures(
    val volume: Float,
    val frequency: Float,
    val decibel: Float,
    val lowFreqRatio: Float = 0f,
    val modulationIndex: Float = 0f,
)
