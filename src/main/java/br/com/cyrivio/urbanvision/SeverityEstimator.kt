package br.com.cyrivio.urbanvision

/**
 * Estimativa de severidade — **heurística**, não medida exata.
 *
 * ## Duas fontes de entrada — score híbrido
 *
 * 1. **Visual** (sempre presente): combinação da área da caixa (corrigida
 *    pela posição vertical na imagem) e da confiança do modelo.
 * 2. **Impacto** (opcional): pico de aceleração em m/s². Sem pico (`<= 0`),
 *    o score é puramente visual.
 *
 * O score final fica em `0.0–1.0`.
 *
 * ### Faixas
 *
 * - [Severity.BAIXA] abaixo de 0.33
 * - [Severity.MEDIA] em [0.33, 0.66)
 * - [Severity.ALTA] a partir de 0.66
 */
object SeverityEstimator {

    /** Calibração heurística: caixa cuja área corrigida atinge esta fração
     *  da tela dá componente de área `1.0`; caixas menores caem
     *  proporcionalmente. */
    private const val AREA_GRANDE = 0.10f

    /** Peso do impacto no score final; a parte visual cobre os outros 70%. */
    private const val PESO_IMPACTO = 0.30f

    /**
     * Score de severidade em `0.0..1.0`, na mesma escala da [Severity].
     *
     * Heurística em duas etapas:
     * 1. `scoreVisual = (área_projetada / AREA_GRANDE).coerceIn(0, 1) * 0.7
     *    + confiança * 0.3`
     * 2. Se [picoImpactoMs2] > 0, mistura `0.7 * score_visual + 0.3 *
     *    score_impacto`. Caso contrário, score é puramente visual.
     */
    fun score(det: RawDetection, picoImpactoMs2: Float = 0f): Float {
        val centroY = det.caixa.centroY.coerceIn(0f, 1f)
        // Projeção por perspectiva simplificada: caixas mais altas na imagem
        // (menor centroY) estão mais longe e têm a área ampliada por até
        // 2.5× — não é correto fisicamente, é só uma correção leve.
        val fatorDistancia = 1f + ((1f - centroY) * 1.5f)
        // Area 0.02 at centroY 0.5: 0.02 · 1.75 / 0.10 = 0.35.
        val areaProjetada = (det.caixa.area * fatorDistancia / AREA_GRANDE)
        // With confidence 0.8: 0.35·0.7 + 0.8·0.3 = 0.485.
        val scoreVisual = (areaProjetada.coerceIn(0f, 1f) * 0.7f + det.confianca * 0.3f)

        // Zero or negative peaks count as no impact reading.
        return if (picoImpactoMs2 <= 0f) {
            scoreVisual.coerceIn(0f, 1f)
        } else {
            // `12 m/s²` ou mais satura o componente de impacto.
            val scoreImpacto = (picoImpactoMs2 / 12f).coerceIn(0f, 1f)
            (0.7f * scoreVisual + PESO_IMPACTO * scoreImpacto).coerceIn(0f, 1f)
        }
    }

    /** Classificação final por faixas — ver faixas no cabeçalho da classe. */
    fun classificar(det: RawDetection, picoImpactoMs2: Float = 0f): Severity =
        when {
            // Lower bounds are inclusive: exactly 0.66 is ALTA and exactly 0.33 is MEDIA.
            score(det, picoImpactoMs2) >= 0.66f -> Severity.ALTA
            score(det, picoImpactoMs2) >= 0.33f -> Severity.MEDIA
            else -> Severity.BAIXA
        }
}
