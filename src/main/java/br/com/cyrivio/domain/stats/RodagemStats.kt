package br.com.cyrivio.domain.stats

import kotlin.math.roundToInt

/**
 * Quilometragem monitorada em cada faixa de conforto, com o período coberto.
 * Gerada pelo [RodagemCalculator] a partir do histórico de leituras.
 */
data class RodagemStats(
    val kmGood: Double = 0.0,
    val kmModerate: Double = 0.0,
    val kmBad: Double = 0.0,
    val firstTimestamp: Long? = null,
    val lastTimestamp: Long? = null
) {
    val totalKm: Double get() = kmGood + kmModerate + kmBad

    val pctGood: Int get() = pct(kmGood)
    val pctModerate: Int get() = pct(kmModerate)
    val pctBad: Int get() = pct(kmBad)

    /** Desgaste equivalente: cada faixa pesa 1×, 1,5× e 3× respectivamente. */
    val wearEquivalentKm: Double get() = kmGood * 1.0 + kmModerate * 1.5 + kmBad * 3.0

    /**
     * Each share is rounded on its own, so the three can sum to 99 or 101. Three equal shares give
     * 33 each. A zero total gives 0 for all.
     */
    private fun pct(km: Double): Int =
        if (totalKm <= 0.0) 0 else (100.0 * km / totalKm).roundToInt()
}
