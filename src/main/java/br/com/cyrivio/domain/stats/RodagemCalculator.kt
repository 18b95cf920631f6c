package br.com.cyrivio.domain.stats

import br.com.cyrivio.domain.model.ComfortLevel
import br.com.cyrivio.domain.model.ComfortReading
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Integra as quilometragens em cada faixa de conforto de forma incremental,
 * ponderada pela distância real (haversine) entre leituras consecutivas — e não
 * pela fração de tempo, para que paradas (muitas leituras no mesmo ponto) não
 * distorçam os totais. Cada trecho é contado na faixa da leitura anterior.
 */
object RodagemCalculator {

    /** Teto de intervalo entre leituras; pula lacunas (GPS desligado, queda). */
    private const val MAX_GAP_MS = 10_000L
    /**
     * A hop longer than this is dropped entirely, not clipped.
     */
    private const val MAX_DIST_M = 150.0

    /**
     * With fewer than two readings there is no segment and all km are zero. Both timestamps come
     * from the single reading, or are null when the list is empty.
     */
    fun calculate(readings: List<ComfortReading>): RodagemStats {
        if (readings.size < 2) {
            return RodagemStats(
                firstTimestamp = readings.firstOrNull()?.timestamp,
                lastTimestamp = readings.firstOrNull()?.timestamp
            )
        }

        // Sorting accepts input in any order. Equal timestamps give dt = 0 and are still counted.
        val sorted = readings.sortedBy { it.timestamp }
        var good = 0.0
        var moderate = 0.0
        var bad = 0.0

        for (index in 1 until sorted.size) {
            val prev = sorted[index - 1]
            val cur = sorted[index]

            val dt = cur.timestamp - prev.timestamp
            // A skipped segment is lost, but counting resumes from cur. Timestamps still span the
            // gap.
            if (dt > MAX_GAP_MS) continue

            val distM = haversineM(prev.latitude, prev.longitude, cur.latitude, cur.longitude)
            if (distM > MAX_DIST_M) continue

            // Each segment is credited to prev's level, so the last reading's level never adds km.
            when (prev.comfortLevel) {
                ComfortLevel.COMFORTABLE -> good += distM / 1000.0
                ComfortLevel.MODERATE -> moderate += distM / 1000.0
                ComfortLevel.UNCOMFORTABLE -> bad += distM / 1000.0
                ComfortLevel.UNKNOWN -> Unit // não entra na contagem
            }
        }

        return RodagemStats(
            kmGood = good,
            kmModerate = moderate,
            kmBad = bad,
            firstTimestamp = sorted.first().timestamp,
            lastTimestamp = sorted.last().timestamp
        )
    }

    private fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2).let { it * it }
        return 2 * r * atan2(sqrt(a), sqrt(1 - a))
    }
}
