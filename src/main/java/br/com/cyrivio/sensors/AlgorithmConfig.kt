package br.com.cyrivio.sensors

/**
 * Configuração do algoritmo, reunida em um objeto único: calibração é só ajuste de constantes.
 *
 *  - [SENSOR_DELAY_US] 20 ms ≈ 50 Hz de amostragem do acelerômetro.
 *  - [LOCATION_INTERVAL_MS] 1 Hz de atualização do GPS.
 *  - [WINDOW_DURATION_MS] janela de análise de 2 s (~100 amostras a 50 Hz).
 *  - [MIN_SAMPLES_PER_WINDOW] mínimo de amostras para a janela ser analisada.
 */
object AlgorithmConfig {
    // Período de amostragem do acelerômetro (microssegundos). ~50 Hz.
    const val SENSOR_DELAY_US = 20_000

    // Intervalo desejado do GPS (1 atualização/s).
    const val LOCATION_INTERVAL_MS = 1_000L

    // Idade máxima de uma localização (ms).
    const val LOCATION_STALENESS_MS = 5_000L

    // Janela de análise: 2 s (~100 amostras a 50 Hz).
    const val WINDOW_DURATION_MS = 2_000L

    // Mínimo de amostras para analisar a janela.
    const val MIN_SAMPLES_PER_WINDOW = 20

    // Faixa de velocidade aceita para análise.
    const val MIN_SPEED_MS = 1.4f  // ~5 km/h
    /**
     * Windows faster than this are rejected, not clamped, so they produce no reading.
     */
    const val MAX_SPEED_MS = 42f   // ~151 km/h

    // Precisão horizontal máxima aceita do GPS (m).
    const val MAX_ACCURACY_M = 25f

    // Normalização de velocidade: velocidade de referência (~60 km/h) e expoente.
    const val SPEED_REF_MS = 16.7f
    /**
     * Worked example: at 5.6 m/s the factor is (16.7/5.6)^0.25 ≈ 1.31. At 42 m/s it is ≈ 0.79, so
     * the 1/1.6 floor is never reached inside the accepted speed range. The 1.6 cap applies at or
     * below about 2.55 m/s.
     */
    const val SPEED_NORM_EXPONENT = 0.25f
    // Limite do fator de normalização (aplicado também como 1/fator no piso)
    const val SPEED_NORM_MAX_FACTOR = 1.6f

    // Faixas de nota de conforto.
    const val SCORE_COMFORTABLE_MIN = 70
    const val SCORE_MODERATE_MIN = 40

    // Faixa de RMS ponderado (m/s²) mapeada para a nota.
    const val RMS_LOW = 0.3f   // igual ou abaixo disto: nota 100
    /**
     * Must stay above RMS_LOW. rmsToScore divides by RMS_HIGH - RMS_LOW.
     */
    const val RMS_HIGH = 5.0f  // igual ou acima disto: nota 0

    // Pesos dos eixos vertical (Z) e horizontal (X/Y: frenagem, aceleração, curvas).
    const val WEIGHT_VERTICAL = 0.65f
    /**
     * The weights sum to 1.0, so the combined RMS stays on the same m/s² scale as
     * RMS_LOW/RMS_HIGH.
     */
    const val WEIGHT_HORIZONTAL = 0.35f

    // Número de amostras que dá confiança plena pela quantidade.
    const val MIN_CONFIDENCE_SAMPLES = 40

    // Precisão GPS abaixo disto não penaliza a confiança (m).
    const val GOOD_ACCURACY_M = 8f

    // Piso do fator de confiança por precisão do GPS.
    const val ACCURACY_MIN_FACTOR = 0.45f

    // Suavização do filtro de gravidade (low-pass).
    const val GRAVITY_FILTER_ALPHA = 0.8f


    // Telefone montado: pico mínimo para disparar captura de foto. Calibrável.
    // Não é classificação de buraco; é sinal de impacto para disparar captura de foto.
    const val PICO_FOTO_MIN_MS2 = 8f

    // Moto: piso de pico para disparo.
    const val MOTO_PICO_MIN_MS2 = 5f

    // Moto: velocidade de referência (m/s) para validar o disparo.
    const val MOTO_VEL_QUALIDADE_MS = 16.7f // ~60 km/h
}
