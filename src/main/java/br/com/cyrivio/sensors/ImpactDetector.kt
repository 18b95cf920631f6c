package br.com.cyrivio.sensors

import kotlin.math.abs

/**
 * Detector de impacto (buraco/valeta/lombada) a partir do eixo vertical (Z).
 *
 * A aceleração linear Z (após subtração da gravidade) fica perto de
 * ~0 m/s² no repouso; picos positivos OU negativos indicam impacto. Para não depender de
 * um limiar fixo isolado, dispara somente em um PICO SALIENTE SOBRE UMA
 * BASELINE ADAPTATIVA da própria vibração, além de um piso absoluto.
 *
 * Não usa `android.*`; o instante de cada amostra é informado pelo chamador (`agoraMs`),
 * o que mantém o tempo controlável em testes.
 *
 * Parâmetros: `ALPHA_BASE = 0.99` (baseline de resposta lenta); `FATOR_SOBRE_BASE = 2.5×` (o pico
 * precisa sobrepor-se à vibração de fundo); `MIN_PICO_MS2 = 3.5` (piso absoluto para ignorar
 * ondulações leves do asfalto); `COOLDOWN_MS = 8000` (um disparo por pulso, sem rajada);
 * `AQUECIMENTO_AMOSTRAS = 100` (amostras para a baseline estabilizar antes de disparar).
 */
class ImpactDetector {

    private var baseline = 0f
    private var amostras = 0
    /**
     * The cooldown is checked against 0, so with wall-clock times the first trigger is never
     * blocked. With a test clock starting near 0, no trigger happens before 8000 ms.
     */
    private var ultimoDisparoMs = 0L

    /** |aceleração vertical| (m/s², já sem gravidade) do último disparo. Útil p/ calibrar. */
    var ultimoPico: Float = 0f
        private set

    /** Reseta baseline/cooldown (nova sessão/trilha). */
    fun reset() {
        baseline = 0f
        amostras = 0
        ultimoDisparoMs = 0L
        ultimoPico = 0f
    }

    /**
     * Alimenta uma amostra. Retorna `true` quando uma foto deve ser disparada.
     *
     * @param az componente vertical da aceleração LINEAR (sem gravidade), em m/s².
     * @param agoraMs instante da amostra em ms. Aquecimento e cooldown são medidos
     *   contra este valor.
     */
    fun onSample(az: Float, agoraMs: Long): Boolean {
        // Usa o valor absoluto (|az|) para pegar pulsos positivos e negativos.
        val mag = abs(az)
        amostras++
        // Compara com a baseline de antes desta amostra, para o próprio evento não
        // inflar o limiar de referência.
        val baseAntes = baseline
        // EMA with a time constant of about 100 samples (~2 s at 50 Hz). Starting from 0, a steady
        // input reaches about 63% after 100 samples.
        baseline = ALPHA_BASE * baseline + (1f - ALPHA_BASE) * mag
        // The warm-up check comes after the update, so warm-up samples still feed the baseline.
        // The 100th sample is the first that can trigger.
        if (amostras < AQUECIMENTO_AMOSTRAS) return false
        if (agoraMs - ultimoDisparoMs < COOLDOWN_MS) return false
        if (mag < MIN_PICO_MS2) return false
        // Example: with baseline 1.0 the 3.5 floor decides. With baseline 2.0 the pulse needs at
        // least 5.0 m/s².
        if (mag < FATOR_SOBRE_BASE * baseAntes) return false
        // State changes only on a trigger, so the cooldown counts from the last photo, not the
        // last large peak.
        ultimoPico = mag
        ultimoDisparoMs = agoraMs
        return true
    }

    companion object {
        /** Baseline de resposta lenta: acompanha a rugosidade da estrada devagar. */
        const val ALPHA_BASE = 0.99f

        /** Piso absoluto do pico (m/s²): ondulação leve NÃO dispara foto. */
        const val MIN_PICO_MS2 = 3.5f

        /** Quantas vezes o pulso deve superar a vibração de fundo para disparar. */
        const val FATOR_SOBRE_BASE = 2.5f

        /** Intervalo mínimo entre disparos (sem rajada). */
        const val COOLDOWN_MS = 8_000L

        /** Amostras iniciais de aquecimento sem disparo (~2 s a 50 Hz). */
        const val AQUECIMENTO_AMOSTRAS = 100
    }
}
