/*
 * Turns a window of 16-bit PCM samples into five features (mean absolute volume, relative decibel,
 * a zero-crossing frequency, a low-pass energy ratio and a frame modulation index). It then scores
 * snoring, talking, movement and loud noise against thresholds chosen by sensitivity, and picks
 * one event or none. The single-window path runs calculateMetrics, then scoreEvents, then a
 * strong-movement check, then selectBestEvent. The dual-window path scores a short window for
 * bursts and blends the long-window snore score with a discounted short-window one. It applies a
 * movement override and then a talking override before the same ranking. The object keeps no
 * mutable state, and every call rebuilds its thresholds from the sensitivity.
 */
package com.bratenia.audio

import com.bratenia.data.AudioEventType
import com.bratenia.data.RecognitionSensitivity
import com.bratenia.data.SleepDataPoint
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/**
 * SleepAnalyzer
 *
 * 负责对 16-bit PCM 音频样本进行特征提取，并按噪声类型规则分析。
 *
 * 支持单窗口分析（[analyze]）和双窗口累积分析（[analyzeDualWindow]）。
 * 双窗口模式通过短窗口捕获突发事件，长窗口维持持续状态判断，
 * 结合事件打分机制有效区分梦呓与打呼噜。
 */
object SleepAnalyzer {

    /**
     * Holds one set of gates per sensitivity. Every volume and decibel gate drops from LOW to
     * HIGH, and both frequency ranges widen, so HIGH lets quieter and wider-band sound score.
     */
    private data class DetectionThresholds(
        val snoreMinimumVolume: Float,
        val snoreVolume: Float,
        val snoreDecibel: Float,
        val snoreFrequencyRange: ClosedFloatingPointRange<Float>,
        val talkingVolume: Float,
        val talkingDecibel: Float,
        val talkingFrequencyRange: ClosedFloatingPointRange<Float>,
        val movementVolume: Float,
        val movementDecibel: Float,
        val loudNoiseDecibel: Float
    )

    /**
     * Sample counts are turned into seconds with this rate, and it sets the 100 ms frame at 1600
     * samples; nothing checks that the input was really recorded at this rate.
     */
    const val SAMPLE_RATE = 16000

    private const val SCORE_MARGIN = 0.35f
    /**
     * Floor that the winning score must reach, and the least score any override may act on; below
     * it selectBestEvent returns null.
     */
    private const val MIN_EVENT_SCORE = 1.25f
    /**
     * Movement must beat the snore score by this much, or the ranking hands the result to SNORE.
     */
    private const val MOVEMENT_SUPPRESSES_SNORE_MARGIN = 0.65f
    /**
     * Used twice: to discount the short-window snore score in the sustained snore score, and as
     * the weight of the volume term in scoreSnore.
     */
    private const val SHORT_SNORE_WEIGHT = 0.9f
    private const val TALKING_OVERRIDE_RATIO = 0.72f
    private const val STRONG_MOVEMENT_MAX_LOW_FREQ_RATIO = 0.78f
    /**
     * Also the lower end of the modulation ramp in scoreMovement, which runs from 0.72 to 1.8.
     */
    private const val STRONG_MOVEMENT_BURST_MODULATION_THRESHOLD = 0.72f
    private const val MOVEMENT_MODULATION_THRESHOLD = 0.72f
    private const val MOVEMENT_MAX_LOW_FREQ_RATIO_FOR_SNORE_SUPPRESSION = 0.78f
    private const val MOVEMENT_SUPPRESSES_TALKING_MARGIN = 0.25f
    /**
     * A movement-like snore keeps 65% of its score, e.g. 3.0 falls to 1.95.
     */
    private const val MOVEMENT_LIKE_SNORE_PENALTY = 0.65f
    private const val STRONG_MOVEMENT_SNORE_MARGIN = 0.80f

    /**
     * 单窗口特征提取与分类。
     */
    fun analyze(
        samples: ShortArray,
        timestamp: Long = System.currentTimeMillis(),
        sensitivity: RecognitionSensitivity = RecognitionSensitivity.MEDIUM
    ): SleepDataPoint {
        val metrics = calculateMetrics(samples)
        // A null event leaves all four flags false, and because each flag compares against one
        // event, at most one flag is true.
        val event = classifySingleWindow(metrics, thresholdsFor(sensitivity))

        return SleepDataPoint(
            timestamp = timestamp,
            volume = metrics.volume,
            frequency = metrics.frequency,
            decibel = metrics.decibel,
            isSnoring = event == AudioEventType.SNORE,
            isTalking = event == AudioEventType.TALKING,
            isMovement = event == AudioEventType.MOVEMENT,
            isLoudNoise = event == AudioEventType.LOUD_NOISE
        )
    }

    /**
     * 双窗口累积分析。
     *
     * [shortSamples] 为短窗口，[longSamples] 为长窗口。
     * 返回的主字段（volume/frequency/decibel）使用统一的峰值指标，
     * 但事件标记上使用品类优先的稳定判定逻辑。
     */
    fun analyzeDualWindow(
        shortSamples: ShortArray,
        longSamples: ShortArray,
        timestamp: Long = System.currentTimeMillis(),
        sensitivity: RecognitionSensitivity = RecognitionSensitivity.MEDIUM
    ): SleepDataPoint {
        val shortMetrics = calculateMetrics(shortSamples)
        // The two windows are measured independently; nothing ties their lengths or requires the
        // short window to lie inside the long one.
        val longMetrics = calculateMetrics(longSamples)
        val thresholds = thresholdsFor(sensitivity)

        val event = classifyDualWindow(shortMetrics, longMetrics, thresholds)

        // 指标显示采用峰值，保持波形起伏感
        val shortScores = scoreEvents(shortMetrics, thresholds)
        // Scores are recomputed here because classifyDualWindow returns only the event; the same
        // inputs give the same scores.
        val longScores = scoreEvents(longMetrics, thresholds)
        // Burst events show the short window's metrics. Snore shows them only when the short
        // window's raw snore score is at least the long one's. Anything else, including no event,
        // shows the louder of the two windows with the long window's frequency.
        val displayMetrics = when {
            event == AudioEventType.TALKING -> shortMetrics
            event == AudioEventType.MOVEMENT -> shortMetrics
            event == AudioEventType.LOUD_NOISE -> shortMetrics
            // E.g. short snore 2.8 and long snore 2.5 shows the short window; 2.4 against 2.6
            // falls through to the peak composite.
            event == AudioEventType.SNORE && shortScores.snore >= longScores.snore -> shortMetrics
            else -> {
                // 使用峰值（取较大的 decibel 和 volume）让波形有起伏
                AudioFeatures(
                    volume = maxOf(shortMetrics.volume, longMetrics.volume),
                    frequency = longMetrics.frequency,
                    decibel = maxOf(shortMetrics.decibel, longMetrics.decibel)
                )
            }
        }

        return SleepDataPoint(
            timestamp = timestamp,
            volume = displayMetrics.volume,
            frequency = displayMetrics.frequency,
            decibel = displayMetrics.decibel,
            isSnoring = event == AudioEventType.SNORE,
            isTalking = event == AudioEventType.TALKING,
            isMovement = event == AudioEventType.MOVEMENT,
            isLoudNoise = event == AudioEventType.LOUD_NOISE
        )
    }

    fun calculateVolume(samples: ShortArray): Float {
        if (samples.isEmpty()) return 0f
        // A Long accumulator keeps the sum of magnitudes of up to 32768 per sample from
        // overflowing; e.g. [100, -300] gives 200.
        val sum = samples.fold(0L) { acc, sample -> acc + abs(sample.toInt()).toLong() }
        return sum.toFloat() / samples.size
    }

    /**
     * RMS on a 0..1 scale is mapped to 20·log10(rms)+90 and clamped to 0..90, so full scale reads
     * 90 and an RMS of 0.01 reads 50. Silence hits the 1e-6 floor (-30) and is clamped to 0, as is
     * empty input.
     */
    fun calculateRelativeDecibel(samples: ShortArray): Float {
        if (samples.isEmpty()) return 0f

        val meanSquare = samples.fold(0.0) { acc, sample ->
            val normalized = sample.toDouble() / Short.MAX_VALUE.toDouble()
            acc + normalized * normalized
        } / samples.size

        val rms = sqrt(meanSquare).coerceAtLeast(0.000001)
        val db = 20.0 * log10(rms) + 90.0
        return db.toFloat().coerceIn(0f, 90f)
    }

    /**
     * Counts sign changes between neighbouring samples where either sample exceeds 5% of the peak.
     * It divides by the duration of those gated pairs only, then by 2, since a tone crosses zero
     * twice per cycle. E.g. a 100 Hz tone over one fully gated second gives 200 crossings / 1 s /
     * 2 = 100 Hz.
     */
    fun estimateDominantFrequency(samples: ShortArray): Float {
        if (samples.size < 2) return 0f

        // The floor of 1 keeps the threshold positive, so all-zero input gates nothing and ends at
        // 0.
        val maxAmplitude = samples.maxOf { max(abs(it.toInt()), 1) }
        val crossingThreshold = maxAmplitude * 0.05f
        var signalSamples = 0
        var crossings = 0
        var previous = samples.first().toInt()

        for (index in 1 until samples.size) {
            val current = samples[index].toInt()
            val hasSignal =
                abs(previous) > crossingThreshold || abs(current) > crossingThreshold

            if (hasSignal) {
                signalSamples++
                if (previous < 0 && current >= 0 || previous >= 0 && current < 0) {
                    crossings++
                }
            }

            previous = current
        }

        if (signalSamples < 2) return 0f

        // Only gated pairs count toward duration, so quiet stretches do not pull the frequency
        // down.
        val durationSeconds = signalSamples.toFloat() / SAMPLE_RATE.toFloat()
        return if (durationSeconds > 0f) crossings / durationSeconds / 2f else 0f
    }

    /**
     * Uses MEDIUM thresholds with decibel 0, so snoring can only pass its level gate through
     * volume ≥ 700. The other features take AudioFeatures' defaults, and full scoring still runs,
     * so movement can win instead and give false.
     */
    fun detectSnoring(volume: Float, frequency: Float): Boolean {
        val event = classifySingleWindow(
            metrics = AudioFeatures(
                volume = volume,
                frequency = frequency,
                decibel = 0f
            ),
            thresholds = thresholdsFor(RecognitionSensitivity.MEDIUM)
        )
        return event == AudioEventType.SNORE
    }

    fun detectTalking(
        volume: Float,
        frequency: Float,
        decibel: Float,
        isSnoring: Boolean
    ): Boolean {
        // A true isSnoring returns false before any scoring.
        if (isSnoring) return false
        return classifySingleWindow(
            metrics = AudioFeatures(
                volume = volume,
                frequency = frequency,
                decibel = decibel
            ),
            thresholds = thresholdsFor(RecognitionSensitivity.MEDIUM)
        ) == AudioEventType.TALKING
    }

    /**
     * Only decibel is given. With frequency 0 (outside both MEDIUM ranges) the noise frequency
     * bonus is 0.8, so 68 dB scores 0.85 + 0.8 = 1.65. The ranking still applies and may pick
     * another event.
     */
    fun detectLoudEnvironmentNoise(
        decibel: Float,
        isSnoring: Boolean,
        isTalking: Boolean
    ): Boolean {
        if (isSnoring || isTalking) return false
        return classifySingleWindow(
            metrics = AudioFeatures(
                volume = 0f,
                frequency = 0f,
                decibel = decibel
            ),
            thresholds = thresholdsFor(RecognitionSensitivity.MEDIUM)
        ) == AudioEventType.LOUD_NOISE
    }

    /**
     * 低频能量比：用一阶低通 IIR 滤波器估算低频能量占总能量的比例。
     * 翻身声通常集中在更低频，而打鼾/说话的能量更分散。
     */
    private fun estimateLowFreqRatio(samples: ShortArray): Float {
        if (samples.isEmpty()) return 0.5f

        // The filter is y = 0.2·x + 0.8·y_prev, starting from 0. A steady DC input gives a ratio
        // near 1. A ±A alternation at the highest frequency settles to ±A/9, a ratio of about
        // 1/81.
        val alpha = 0.2f  // IIR 系数，越小截止频率越低
        var previous = 0f
        var lowEnergy = 0.0
        var totalEnergy = 0.0

        for (s in samples) {
            val sample = s.toFloat()
            val lowPassed = alpha * sample + (1f - alpha) * previous
            lowEnergy += (lowPassed * lowPassed).toDouble()
            totalEnergy += s.toDouble() * s.toDouble()
            previous = lowPassed
        }

        // All-zero input takes the same neutral 0.5 as empty input, instead of dividing by zero.
        if (totalEnergy < 1e-10) return 0.5f
        return (lowEnergy / totalEnergy).toFloat().coerceIn(0f, 1f)
    }

    /**
     * 调制指数：将样本分成 100ms 小帧，计算帧间平均振幅的变异系数。
     * 打鼾呈节律性调制（CV 高），说话是连续模糊调制，持续能量调制（CV 低）。
     */
    private fun estimateModulationIndex(samples: ShortArray): Float {
        val frameSize = SAMPLE_RATE / 10  // 100ms
        if (samples.size < frameSize * 2) return 0f

        val frameCount = samples.size / frameSize
        // Needs at least three full 1600-sample frames, i.e. 4800 samples (0.3 s); a trailing
        // partial frame is dropped because frameCount rounds down.
        if (frameCount < 3) return 0f

        val frameAmplitudes = FloatArray(frameCount)
        for (f in 0 until frameCount) {
            val start = f * frameSize
            val end = minOf(start + frameSize, samples.size)
            var sum = 0.0
            for (i in start until end) {
                sum += abs(samples[i].toInt()).toDouble()
            }
            frameAmplitudes[f] = (sum / (end - start)).toFloat()
        }

        val mean = frameAmplitudes.average().toFloat()
        // A near-silent mean would blow up the ratio, so it returns 0.
        if (mean < 1f) return 0f

        var variance = 0.0
        for (f in 0 until frameCount) {
            val diff = (frameAmplitudes[f] - mean).toDouble()
            variance += diff * diff
        }
        // CV = std / mean
        return (sqrt((variance.toFloat() / frameCount).toDouble()) / mean).toFloat()
    }

    /**
     * Each feature walks the whole array on its own, so one call makes five passes.
     */
    private fun calculateMetrics(samples: ShortArray): AudioFeatures {
        return AudioFeatures(
            volume = calculateVolume(samples),
            frequency = estimateDominantFrequency(samples),
            decibel = calculateRelativeDecibel(samples),
            lowFreqRatio = estimateLowFreqRatio(samples),
            modulationIndex = estimateModulationIndex(samples)
        )
    }

    private fun classifySingleWindow(
        metrics: AudioFeatures,
        thresholds: DetectionThresholds
    ): AudioEventType? {
        val scores = scoreEvents(metrics, thresholds)
        // Checked before ranking, so a clear burst is not handed to SNORE by selectBestEvent's
        // close-snore rule.
        if (isStrongMovementBurst(metrics, scores)) return AudioEventType.MOVEMENT
        return selectBestEvent(scores)
    }

    private fun classifyDualWindow(
        shortMetrics: AudioFeatures,
        longMetrics: AudioFeatures,
        thresholds: DetectionThresholds
    ): AudioEventType? {
        val shortScores = scoreEvents(shortMetrics, thresholds)
        val longScores = scoreEvents(longMetrics, thresholds)

        // E.g. long snore 2.0 and short snore 2.5 give max(2.0, 2.25) = 2.25, so a short burst can
        // carry snoring only at 90% strength.
        val sustainedSnoreScore =
            maxOf(longScores.snore, shortScores.snore * SHORT_SNORE_WEIGHT)
        if (isStrongMovementBurst(shortMetrics, shortScores)) return AudioEventType.MOVEMENT

        val movementScore = shortScores.movement
        // E.g. movement 3.0, sustained snore 2.2 and talking 2.5 pass all three checks (3.0 ≥ 2.85
        // and 3.0 ≥ 2.75), so MOVEMENT wins.
        if (movementScore >= MIN_EVENT_SCORE &&
            movementScore >= MOVEMENT_SUPPRESSES_SNORE_MARGIN + sustainedSnoreScore &&
            movementScore >= shortScores.talking + MOVEMENT_SUPPRESSES_TALKING_MARGIN
        ) {
            return AudioEventType.MOVEMENT
        }

        val talkingScore = shortScores.talking
        // Talking can win when its frequency is above the snore range (above 460 Hz at MEDIUM)
        // even with a lower score. E.g. talking 2.6 against snore 3.0 at 500 Hz passes, since 2.6
        // ≥ 3.0 × 0.72 = 2.16.
        val talkingClearlyDominatesBurst =
            shortMetrics.frequency > thresholds.snoreFrequencyRange.endInclusive ||
                talkingScore >= sustainedSnoreScore + SCORE_MARGIN
        if (talkingScore >= MIN_EVENT_SCORE &&
            talkingScore >= sustainedSnoreScore * TALKING_OVERRIDE_RATIO &&
            talkingClearlyDominatesBurst
        ) {
            return AudioEventType.TALKING
        }

        // The fallback ranking swaps in the sustained snore score while the other three stay
        // short-window.
        return selectBestEvent(
            EventScores(
                snore = sustainedSnoreScore,
                talking = shortScores.talking,
                movement = shortScores.movement,
                noise = shortScores.noise
            )
        )
    }

    private fun isStrongMovementBurst(metrics: AudioFeatures, scores: EventScores): Boolean {
        // Noise may exceed movement by up to SCORE_MARGIN, but snore must trail it by 0.80 and
        // talking must not beat it.
        return metrics.modulationIndex >= STRONG_MOVEMENT_BURST_MODULATION_THRESHOLD &&
            metrics.lowFreqRatio <= STRONG_MOVEMENT_MAX_LOW_FREQ_RATIO &&
            scores.movement >= MIN_EVENT_SCORE &&
            scores.movement >= scores.snore + STRONG_MOVEMENT_SNORE_MARGIN &&
            scores.movement >= scores.talking &&
            scores.movement >= scores.noise - SCORE_MARGIN
    }

    private fun selectBestEvent(scores: EventScores): AudioEventType? {
        // sortedByDescending is stable, so tied scores keep the order snore, talking, movement,
        // noise.
        val ranked = listOf(
            AudioEventType.SNORE to scores.snore,
            AudioEventType.TALKING to scores.talking,
            AudioEventType.MOVEMENT to scores.movement,
            AudioEventType.LOUD_NOISE to scores.noise
        ).sortedByDescending { it.second }

        val primary = ranked.first()
        if (primary.second < MIN_EVENT_SCORE) return null
        val second = ranked.getOrNull(1)?.second ?: 0f

        // MOVEMENT 胜出时，如果打鼾分也很接近，优先打鼾
        if (primary.first == AudioEventType.MOVEMENT &&
            scores.snore >= MIN_EVENT_SCORE &&
            scores.movement < scores.snore + MOVEMENT_SUPPRESSES_SNORE_MARGIN
        ) {
            return AudioEventType.SNORE
        }

        // LOUD_NOISE 胜出时，如果其他事件分也很接近，优先其他事件
        if (primary.first == AudioEventType.LOUD_NOISE &&
            second >= primary.second - SCORE_MARGIN
        ) {
            return ranked.firstOrNull { it.first != AudioEventType.LOUD_NOISE && it.second >= MIN_EVENT_SCORE }?.first
                ?: AudioEventType.LOUD_NOISE
        }

        return primary.first
    }

    private fun scoreEvents(
        metrics: AudioFeatures,
        thresholds: DetectionThresholds
    ): EventScores {
        val snoreScore = scoreSnore(metrics, thresholds)
        val talkingScore = scoreTalking(metrics, thresholds)
        val movementScore = scoreMovement(metrics, thresholds)
        val noiseScore = scoreNoise(metrics, thresholds)

        return EventScores(
            snore = snoreScore,
            talking = talkingScore,
            movement = movementScore,
            noise = noiseScore
        )
    }

    /**
     * Gates are: frequency in range, volume at the minimum, and then either volume or decibel at
     * its level. Past them the score starts at 0.75 and tops out at 3.95. E.g. at MEDIUM, 150 Hz,
     * volume 900, 55 dB and ratio 0.8 gives 0.75+0.35+0.34+0.24+0.44+0.31 ≈ 2.44.
     */
    private fun scoreSnore(metrics: AudioFeatures, thresholds: DetectionThresholds): Float {
        if (!thresholds.snoreFrequencyRange.contains(metrics.frequency)) return 0f
        if (metrics.volume < thresholds.snoreMinimumVolume) return 0f
        if (metrics.volume < thresholds.snoreVolume && metrics.decibel < thresholds.snoreDecibel) {
            return 0f
        }

        // The decibel check here uses the talking gate, not the snore one.
        val movementLike =
            metrics.modulationIndex >= MOVEMENT_MODULATION_THRESHOLD &&
                metrics.decibel >= thresholds.talkingDecibel &&
                metrics.lowFreqRatio <= MOVEMENT_MAX_LOW_FREQ_RATIO_FOR_SNORE_SUPPRESSION

        val frequencySpan =
            thresholds.snoreFrequencyRange.endInclusive - thresholds.snoreFrequencyRange.start
        // 1 at the bottom of the snore range and 0 at its top, so lower pitch adds up to 0.45.
        val lowOrientation =
            ((thresholds.snoreFrequencyRange.endInclusive - metrics.frequency) / frequencySpan)
                .coerceIn(0f, 1f)

        val score = 0.75f +
            rangeCenterScore(metrics.frequency, thresholds.snoreFrequencyRange) * 0.75f +
            lowOrientation * 0.45f +
            metrics.lowFreqRatio * 0.30f +
            thresholdScore(
                metrics.volume,
                thresholds.snoreMinimumVolume,
                thresholds.snoreVolume * 2f
            ) * SHORT_SNORE_WEIGHT +
            thresholdScore(
                metrics.decibel,
                thresholds.snoreDecibel,
                thresholds.snoreDecibel + 18f
            ) * 0.80f

        return if (movementLike) score * MOVEMENT_LIKE_SNORE_PENALTY else score
    }

    private fun scoreTalking(metrics: AudioFeatures, thresholds: DetectionThresholds): Float {
        if (!thresholds.talkingFrequencyRange.contains(metrics.frequency)) return 0f
        // Unlike snoring, both volume and decibel must reach their gates.
        if (metrics.volume < thresholds.talkingVolume || metrics.decibel < thresholds.talkingDecibel) {
            return 0f
        }

        // At MEDIUM, 250–460 Hz gets 0.65, 460–650 Hz gets 0.85, and 650 Hz and up gets 1. The
        // 0.20 case needs a talking range that starts below 250, as HIGH's does at 160.
        val frequencyBonus = when {
            metrics.frequency >= 650f -> 1f
            metrics.frequency > thresholds.snoreFrequencyRange.endInclusive -> 0.85f
            metrics.frequency >= 250f -> 0.65f
            else -> 0.20f
        }

        return 0.70f +
            frequencyBonus * 0.90f +
            metrics.modulationIndex.coerceIn(0f, 1f) * 0.50f +
            thresholdScore(
                metrics.volume,
                thresholds.talkingVolume,
                thresholds.talkingVolume * 2.5f
            ) * 0.80f +
            thresholdScore(
                metrics.decibel,
                thresholds.talkingDecibel,
                thresholds.talkingDecibel + 20f
            ) * 0.80f
    }

    private fun scoreMovement(metrics: AudioFeatures, thresholds: DetectionThresholds): Float {
        // 请求的得分：只要 dB 达到门限或 volume 达到门限（即使 modulation 不满足）
        val meetsLevelThreshold = metrics.decibel >= thresholds.movementDecibel ||
            metrics.volume >= thresholds.movementVolume
        if (!meetsLevelThreshold) return 0f

        // 调制指数越高越像身体移动
        val modulationBonus = thresholdScore(
            metrics.modulationIndex,
            STRONG_MOVEMENT_BURST_MODULATION_THRESHOLD,
            1.8f
        ) * 1.65f

        val lowFrequencyBonus = when {
            metrics.frequency >= 1200f -> 0.55f
            metrics.frequency > thresholds.snoreFrequencyRange.endInclusive -> 0.35f
            else -> 0.15f
        }

        // 低频占比很高且调制弱时更像持续声，扣分
        val ratioPenalty = if (metrics.lowFreqRatio >= 0.90f && metrics.modulationIndex < MOVEMENT_MODULATION_THRESHOLD) 0.35f else 0f

        // The total is clamped at 0, since the penalty is subtracted after the bonuses.
        return (
            0.55f + modulationBonus + lowFrequencyBonus +
            thresholdScore(
                metrics.decibel,
                thresholds.movementDecibel,
                thresholds.movementDecibel + 18f
            ) * 0.55f +
            thresholdScore(
                metrics.volume,
                thresholds.movementVolume,
                thresholds.movementVolume * 3f
            ) * 0.45f -
            ratioPenalty
        ).coerceAtLeast(0f)
    }

    private fun scoreNoise(metrics: AudioFeatures, thresholds: DetectionThresholds): Float {
        if (metrics.decibel < thresholds.loudNoiseDecibel) return 0f

        // Only a frequency inside the snore or talking range and below 3200 Hz lowers the bonus to
        // 0.20; anything else gets 0.80.
        val unrelatedFrequencyBonus = when {
            metrics.frequency >= 3200f -> 0.80f
            thresholds.snoreFrequencyRange.contains(metrics.frequency) ||
                thresholds.talkingFrequencyRange.contains(metrics.frequency) -> 0.20f
            else -> 0.80f
        }

        // E.g. at MEDIUM, 79 dB at 5000 Hz gives 0.5 × 1.2 + 0.85 + 0.8 = 2.25.
        return thresholdScore(
            metrics.decibel,
            thresholds.loudNoiseDecibel,
            90f
        ) * 1.20f + 0.85f + unrelatedFrequencyBonus
    }

    private fun thresholdScore(value: Float, threshold: Float, strongValue: Float): Float {
        // A linear ramp from 0 at threshold to 1 at strongValue; the span is floored at 1 to avoid
        // division by zero or a negative span. E.g. (55, 48, 66) gives 7/18 ≈ 0.39.
        return ((value - threshold) / (strongValue - threshold).coerceAtLeast(1f)).coerceIn(0f, 1f)
    }

    private fun rangeCenterScore(value: Float, range: ClosedFloatingPointRange<Float>): Float {
        val center = (range.start + range.endInclusive) / 2f
        val halfWidth = ((range.endInclusive - range.start) / 2f).coerceAtLeast(1f)
        // A triangle that peaks at 1 in the middle of the range and reaches 0 at its edges and
        // beyond.
        return (1f - abs(value - center) / halfWidth).coerceIn(0f, 1f)
    }

    private fun thresholdsFor(sensitivity: RecognitionSensitivity): DetectionThresholds {
        return when (sensitivity) {
            RecognitionSensitivity.LOW -> DetectionThresholds(
                snoreMinimumVolume = 800f,
                snoreVolume = 1100f,
                snoreDecibel = 56f,
                snoreFrequencyRange = 70f..380f,
                talkingVolume = 800f,
                talkingDecibel = 54f,
                talkingFrequencyRange = 350f..2500f,
                movementVolume = 900f,
                movementDecibel = 56f,
                loudNoiseDecibel = 74f
            )
            RecognitionSensitivity.MEDIUM -> DetectionThresholds(
                snoreMinimumVolume = 420f,
                snoreVolume = 700f,
                snoreDecibel = 48f,
                snoreFrequencyRange = 55f..460f,
                talkingVolume = 420f,
                talkingDecibel = 42f,
                talkingFrequencyRange = 250f..3000f,
                movementVolume = 520f,
                movementDecibel = 46f,
                loudNoiseDecibel = 68f
            )
            RecognitionSensitivity.HIGH -> DetectionThresholds(
                snoreMinimumVolume = 250f,
                snoreVolume = 420f,
                snoreDecibel = 38f,
                snoreFrequencyRange = 40f..560f,
                talkingVolume = 260f,
                talkingDecibel = 34f,
                talkingFrequencyRange = 160f..3600f,
                movementVolume = 320f,
                movementDecibel = 38f,
                loudNoiseDecibel = 62f
            )
        }
    }

    /**
     * 计算短窗口与长窗口的打分。
     * 返回值为 [shortSnore, shortTalking, shortNoise, sustainedSnore, shortMovement]。
     */
    fun computeDualWindowScores(
        shortSamples: ShortArray,
        longSamples: ShortArray,
        sensitivity: RecognitionSensitivity
    ): DualWindowScores {
        val thresholds = thresholdsFor(sensitivity)
        val shortScores = scoreEvents(calculateMetrics(shortSamples), thresholds)
        val longScores = scoreEvents(calculateMetrics(longSamples), thresholds)
        // Same formula as in classifyDualWindow; the two must change together.
        val sustainedSnore = maxOf(longScores.snore, shortScores.snore * SHORT_SNORE_WEIGHT)
        // Arguments are positional, so this order must match DualWindowScores' parameter order for
        // the named fields read by selectBestEventFromScores.
        return DualWindowScores(
            shortScores.snore,
            shortScores.talking,
            shortScores.noise,
            sustainedSnore,
            shortScores.movement
        )
    }

    internal fun extractFeatures(samples: ShortArray): AudioFeatures {
        // Exposes the same five features that drive scoring, for callers inside the module.
        return calculateMetrics(samples)
    }

    /**
     * The level gate of [scoreSnore]: at least snoreMinimumVolume, and either snoreVolume or
     * snoreDecibel.
     */
    internal fun meetsSnoreLevel(volume: Float, decibel: Float, sensitivity: RecognitionSensitivity): Boolean {
        val thresholds = thresholdsFor(sensitivity)
        // Mirrors the gates in scoreSnore but not its frequency check; the two must change
        // together.
        return volume >= thresholds.snoreMinimumVolume &&
            (volume >= thresholds.snoreVolume || decibel >= thresholds.snoreDecibel)
    }

    internal fun supportsMovement(
        features: AudioFeatures,
        scores: DualWindowScores,
        sensitivity: RecognitionSensitivity
    ): Boolean {
        // Unlike scoreMovement, only the volume gate counts here. The features come from whichever
        // window the caller passes, while the ranking uses the caller's scores.
        val thresholds = thresholdsFor(sensitivity)
        return features.modulationIndex >= MOVEMENT_MODULATION_THRESHOLD &&
            features.lowFreqRatio <= MOVEMENT_MAX_LOW_FREQ_RATIO_FOR_SNORE_SUPPRESSION &&
            features.volume >= thresholds.movementVolume &&
            scores.shortMovement >= MIN_EVENT_SCORE &&
            selectBestEventFromScores(scores) == AudioEventType.MOVEMENT
    }

    /**
     * Same rules as selectBestEvent with the sustained snore score in the snore slot. It has no
     * strong-burst check or dual-window overrides, so it can disagree with classifyDualWindow.
     */
    fun selectBestEventFromScores(scores: DualWindowScores): AudioEventType? {
        val ranked = listOf(
            AudioEventType.SNORE to scores.sustainedSnore,
            AudioEventType.TALKING to scores.shortTalking,
            AudioEventType.MOVEMENT to scores.shortMovement,
            AudioEventType.LOUD_NOISE to scores.shortNoise
        ).sortedByDescending { it.second }

        val primary = ranked.first()
        if (primary.second < MIN_EVENT_SCORE) return null
        val second = ranked.getOrNull(1)?.second ?: 0f

        if (primary.first == AudioEventType.MOVEMENT &&
            scores.sustainedSnore >= MIN_EVENT_SCORE &&
            scores.shortMovement < scores.sustainedSnore + MOVEMENT_SUPPRESSES_SNORE_MARGIN
        ) {
            return AudioEventType.SNORE
        }

        if (primary.first == AudioEventType.LOUD_NOISE &&
            second >= primary.second - SCORE_MARGIN
        ) {
            return ranked.firstOrNull {
                it.first != AudioEventType.LOUD_NOISE && it.second >= MIN_EVENT_SCORE
            }?.first ?: AudioEventType.LOUD_NOISE
        }

        return primary.first
    }

    /**
     * 分类打分结果。
     */
    internal data class EventScores(
        val snore: Float,
        val talking: Float,
        val movement: Float,
        val noise: Float
    )

}
