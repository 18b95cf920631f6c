/*
 * Classifies an integer score into three levels using two thresholds from AlgorithmConfig.
 * fromScore never produces UNKNOWN; that value only marks the absence of data.
 */
package br.com.cyrivio.domain.model

import br.com.cyrivio.sensors.AlgorithmConfig

/** Faixa de conforto de uma leitura, com rótulo e emoji para a UI. */
enum class ComfortLevel(val label: String, val emoji: String) {
    COMFORTABLE("Confortável", "😊"),
    MODERATE("Moderado", "😐"),
    UNCOMFORTABLE("Desconfortável", "😬"),
    UNKNOWN("Sem dados", "❔");

    companion object {
        /** Nota ≥ 70 é confortável, 40–69 moderada, abaixo disso desconfortável. */
        fun fromScore(score: Int): ComfortLevel = when {
            // The checks run from SCORE_COMFORTABLE_MIN downward, so a score meeting both
            // thresholds gets COMFORTABLE. Anything under both, negatives included, is
            // UNCOMFORTABLE.
            score >= AlgorithmConfig.SCORE_COMFORTABLE_MIN -> COMFORTABLE
            score >= AlgorithmConfig.SCORE_MODERATE_MIN -> MODERATE
            else -> UNCOMFORTABLE
        }
    }
}
