package br.com.cyrivio.sensors

import br.com.cyrivio.domain.model.ComfortLevel
import br.com.cyrivio.domain.model.ComfortReading

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Extrai uma leitura de conforto de uma janela de amostras.
 *
 * Lógica: RMS vertical + horizontal (ponderado), com normalização por velocidade e
 * conversão para nota 0–100.
 */
@Singleton
class ComfortAlgorithm @Inject constructor() {

    /**
     * Analisa uma janela e retorna uma leitura, ou null se a janela tiver poucas amostras,
     * estiver fora de velocidade válida ou com precisão ruim demais.
     */
    fun analyze(window: SensorWindow): ComfortReading? {
        // Checks run before any math. Any failing one returns null, so the other helpers only see
        // windows with at least 20 samples and speed in [1.4, 42] m/s.
        if (window.samples.size < AlgorithmConfig.MIN_SAMPLES_PER_WINDOW) return null
        if (window.speedMs < AlgorithmConfig.MIN_SPEED_MS) return null
        if (window.speedMs > AlgorithmConfig.MAX_SPEED_MS) return null
        // Accuracy 0 (not reported) passes this check, because only values above the limit are
        // rejected.
        if (window.accuracyM > AlgorithmConfig.MAX_ACCURACY_M) return null

        // RMS do eixo vertical (índice Z = 2)
        val verticalSamples = window.samples.map { it[2] }
        // Every sample must have at least 3 elements. Index 2 is read here, and indices 0 and 1 in
        // calculateHorizontalRms.
        val verticalRms = calculateRms(verticalSamples)

        // RMS horizontal (X/Y): captura efeito de frenagem, aceleração, curvas
        val horizontalRms = calculateHorizontalRms(window.samples)

        // Combina com pesos (vertical mais importante)
        val combinedRms = (AlgorithmConfig.WEIGHT_VERTICAL * verticalRms +
                AlgorithmConfig.WEIGHT_HORIZONTAL * horizontalRms)

        // Normalização por velocidade: multiplica pelo fator (velocidade de referência /
        // velocidade)^expoente, limitado, para comparar leituras feitas em velocidades diferentes.
        val normalizedRms = normalizeBySpeed(combinedRms, window.speedMs)

        // Mapeamento RMS nota 0–100
        val score = rmsToScore(normalizedRms)

        // Confiança baseada em quantidade de amostras, velocidade e precisão do GPS
        val confidence = calculateConfidence(window)

        return ComfortReading(
            timestamp = window.timestamp,
            latitude = window.latitude,
            longitude = window.longitude,
            speedMs = window.speedMs,
            score = score,
            confidence = confidence,
            comfortLevel = ComfortLevel.fromScore(score),
            verticalRms = verticalRms,
            horizontalRms = horizontalRms,
            sampleCount = window.samples.size
        )
    }

    private fun calculateRms(values: List<Float>): Float {
        if (values.isEmpty()) return 0f
        // Squares are summed in Double to limit rounding error over about 100 samples.
        val sumSquares = values.sumOf { (it * it).toDouble() }
        return sqrt(sumSquares / values.size).toFloat()
    }

    private fun calculateHorizontalRms(samples: List<FloatArray>): Float {
        val horizontalMagnitudes = samples.map { sample ->
            val x = sample[0]
            val y = sample[1]
            sqrt(x * x + y * y)
        }
        // RMS da magnitude horizontal: vibração no plano do veículo (frenagem, curvas)
        return calculateRms(horizontalMagnitudes)
    }

    private fun normalizeBySpeed(rms: Float, speedMs: Float): Float {
        // Guards the division. Through analyze the speed is already at least MIN_SPEED_MS.
        val speedClamped = speedMs.coerceAtLeast(AlgorithmConfig.MIN_SPEED_MS)
        val speedFactor = (AlgorithmConfig.SPEED_REF_MS / speedClamped)
            .pow(AlgorithmConfig.SPEED_NORM_EXPONENT)
            .coerceIn(
                1f / AlgorithmConfig.SPEED_NORM_MAX_FACTOR,
                AlgorithmConfig.SPEED_NORM_MAX_FACTOR
            )
        return rms * speedFactor
    }

    private fun rmsToScore(rms: Float): Int {
        // Interpolação linear: RMS_LOW → 100, RMS_HIGH → 0
        val normalized = ((rms - AlgorithmConfig.RMS_LOW) /
                (AlgorithmConfig.RMS_HIGH - AlgorithmConfig.RMS_LOW))
            .coerceIn(0f, 1f)
        // toInt truncates toward zero. Example: RMS 0.4 gives 100 × (1 − 0.1/4.7) ≈ 97.9, which
        // becomes 97. RMS 2.65 gives 50.
        return (100 * (1f - normalized)).toInt()
    }

    /**
     * Worked example: 100 samples, 5 m/s and 16.5 m accuracy give 1 × 1 × 0.725 = 0.725. With only
     * 20 samples the result is halved.
     */
    private fun calculateConfidence(window: SensorWindow): Float {
        // Confiança por quantidade de amostras
        val sampleFactor = (window.samples.size.toFloat() / AlgorithmConfig.MIN_CONFIDENCE_SAMPLES)
            .coerceIn(0f, 1f)

        // Confiança por velocidade
        val speedFactor = when {
            // This threshold is fixed here rather than in AlgorithmConfig. Accepted windows
            // between 1.4 and 2.8 m/s get 0.6.
            window.speedMs > 2.8f -> 1f   // > ~10 km/h
            else -> 0.6f   // móvel porém lento
        }

        // Confiança por precisão horizontal do GPS, reduzida de forma suave fora da faixa "boa".
        val accuracyFactor = accuracyFactor(window.accuracyM)

        // Combina os três fatores
        return (sampleFactor * speedFactor * accuracyFactor).coerceIn(0f, 1f)
    }

    /**
     * Fator de confiança conforme a precisão do GPS: 1 até a "precisão boa";
     * depois decresce linearmente até o piso [AlgorithmConfig.ACCURACY_MIN_FACTOR] em
     * [AlgorithmConfig.MAX_ACCURACY_M].
     */
    private fun accuracyFactor(accuracyM: Float): Float {
        // Negative values are also treated as "not reported" and get full confidence.
        if (accuracyM <= 0f) return 1f // 0 = sem precisão informada; não penaliza
        if (accuracyM <= AlgorithmConfig.GOOD_ACCURACY_M) return 1f
        val faixaMetros =
            AlgorithmConfig.MAX_ACCURACY_M - AlgorithmConfig.GOOD_ACCURACY_M // 17 m de faixa
        val excesso =
            ((accuracyM - AlgorithmConfig.GOOD_ACCURACY_M) / faixaMetros).coerceIn(0f, 1f)
        // Linear from 1 at 8 m to 0.45 at 25 m. At 16.5 m the excess is 0.5, giving 0.725.
        return (1f - (1f - AlgorithmConfig.ACCURACY_MIN_FACTOR) * excesso)
    }
}
