package br.com.cyrivio.domain.stats

import kotlin.math.roundToInt

/**
 * Converte a rodagem em recomendações de MANUTENÇÃO do veículo. Heurística
 * qualitativa sobre pneus, alinhamento e suspensão conforme a condição do piso.
 * Não substitui o plano de manutenção do manual.
 *
 * Limiares:
 *  - ≥25% da rodagem em piso ruim ⇒ verificar/calibrar pneus com frequência.
 *  - Desgaste acumulado em piso irregular ≥ 3000 km ⇒ alinhamento e balanceamento.
 *  - Desgaste equivalente total ≥ 8000 km ⇒ amortecedores e suspensão.
 */
object MaintenanceAdvisor {

    /** Mínimo de quilômetros monitorados para emitir recomendações específicas. */
    const val MIN_KM_FOR_ADVICE = 30.0

    /** % de rodagem em piso ruim a partir da qual pneus/calibragem são ressaltados. */
    const val PCT_BAD_FOR_TIRES = 25

    /** Desgaste equivalente (km) a partir do qual suspensão ganha prioridade. */
    const val WEAR_KM_FOR_SUSPENSION = 8000.0

    /** Acúmulo de km em piso irregular que justifica checar alinhamento. */
    const val WEAR_KM_FOR_ALIGNMENT = 3000.0

    /**
     * Always returns at least one item: the single "keep measuring" notice under 30 km, any mix of
     * the three ATTENTION items, or one INFO item when none fire. Every threshold is inclusive.
     */
    fun recommend(stats: RodagemStats): List<Recommendation> {
        // totalKm leaves out UNKNOWN stretches, so a long trip with no known pavement still counts
        // as too little data.
        if (stats.totalKm < MIN_KM_FOR_ADVICE) {
            return listOf(
                Recommendation(
                    title = "Continue medindo",
                    message = "Com mais quilômetros monitorados (mínimo ${MIN_KM_FOR_ADVICE.roundToInt()} km), " +
                        "o app passa a sugerir cuidados de manutenção conforme o tipo de pavimento que você roda.",
                    severity = RecommendationSeverity.INFO
                )
            )
        }

        val recs = mutableListOf<Recommendation>()

        // Pneus / calibragem: piso ruim castiga os pneus (bolhas, cortes).
        if (stats.pctBad >= PCT_BAD_FOR_TIRES) {
            recs += Recommendation(
                title = "Pneus: calibragem e inspeção frequentes",
                message = "${stats.pctBad}% da sua rodagem monitorada foi em pavimento ruim. " +
                    "Confira a calibragem toda semana e inspecione as laterais dos pneus procurando bolhas " +
                    "e cortes — buracos são a principal causa.",
                severity = RecommendationSeverity.ATTENTION
            )
        }

        // Alinhamento / balanceamento: impacto repetido em buracos desalinha as rodas.
        val alignmentWear = stats.kmBad * 3.0 + stats.kmModerate * 1.5
        // This uses the same 1.5x and 3x weights as wearEquivalentKm but ignores good pavement.
        // For example, 800 km bad plus 400 km moderate gives 2400 + 600 = 3000, which triggers.
        if (alignmentWear >= WEAR_KM_FOR_ALIGNMENT) {
            recs += Recommendation(
                title = "Alinhamento e balanceamento",
                message = "O acumulado de rodagem em piso irregular equivale a ${alignmentWear.roundToInt()} km " +
                    "de desgaste na direção. Impactos de buracos desalinham as rodas aos poucos — vale conferir " +
                    "alinhamento e balanceamento na próxima oportunidade.",
                severity = RecommendationSeverity.ATTENTION
            )
        }

        // Suspensão: amortecedores, buchas e terminais.
        if (stats.wearEquivalentKm >= WEAR_KM_FOR_SUSPENSION) {
            recs += Recommendation(
                title = "Amortecedores e suspensão",
                message = "Sua rodagem monitorada equivale a ${stats.wearEquivalentKm.roundToInt()} km de desgaste. " +
                    "Em uso com muita via ruim, amortecedores, buchas e terminais podem pedir inspeção antes do " +
                    "prazo normal do manual.",
                severity = RecommendationSeverity.ATTENTION
            )
        }

        // This runs only when pctBad is under 25 and both wear totals are below their thresholds.
        // pctGood may still be low, for instance when the driving was mostly moderate, so the
        // message counts good and moderate pavement together (all that is not bad).
        if (recs.isEmpty()) {
            recs += Recommendation(
                title = "Rodagem tranquila até aqui",
                message = "Sua rodagem monitorada foi majoritariamente em pavimento bom ou moderado " +
                    "(${100 - stats.pctBad}%). " +
                    "Siga o plano de manutenção normal do manual do veículo.",
                severity = RecommendationSeverity.INFO
            )
        }

        return recs
    }
}
