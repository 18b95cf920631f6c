package br.com.cyrivio.urbanvision

import kotlin.collections.ArrayDeque
import kotlin.math.abs

/**
 * Histórico GPS com interpolação temporal.
 *
 * Características:
 * - Thread-safe (uma [ArrayDeque] protegida por lock).
 * - Capacidade limitada ([capacidade] amostras) — descarta as mais antigas
 *   (FIFO).
 * - Tolerância de desincronização ([toleranciaMs]) p/ casos onde
 *   não há amostra que envolva o timestamp pedido. Devolve null se a
 *   posição mais próxima estiver mais do que [toleranciaMs] do alvo.
 * - Interpolação circular de [GpsFix.bearingDeg]: usa o caminho mais curto
 *   (resto%360 com normalização).
 */
class GpsTrack(
    private val capacidade: Int = 60,
    private val toleranciaMs: Long = 2_000L,
) {

    private val amostras = ArrayDeque<GpsSample>()
    private val lock = Any()

    /** Quantidade de amostras no histórico. */
    val tamanho: Int get() = synchronized(lock) { amostras.size }

    /** Adiciona amostra ao histórico; descarta as mais antigas se estourar capacidade. */
    fun adicionar(amostra: GpsSample) = synchronized(lock) {
        // Preserva ordenação temporal mesmo se samples chegam fora de ordem.
        if (amostras.isNotEmpty() && amostra.ts < amostras.last().ts) {
            // A late sample rebuilds the whole deque, which costs O(n). It goes after any samples
            // with an equal ts, so ties keep their arrival order.
            val lista = amostras.toMutableList()
            val indice = lista.indexOfFirst { it.ts > amostra.ts }
            val idx = if (indice < 0) lista.size else indice
            lista.add(idx, amostra)
            amostras.clear(); amostras.addAll(lista)
        } else {
            amostras.addLast(amostra)
        }
        // The trim runs after insertion, so when the track is full a late sample older than every
        // other one is inserted and then dropped at once.
        while (amostras.size > capacidade) amostras.removeFirst()
    }

    /**
     * Devolve a posição estimada em [tsAlvo] (epoch millis).
     *
     * Casos:
     * 1. Duas amostras brackets o alvo → interpolação linear de lat/lon/speed,
     *    bearing circular, accuracy = máximo das duas (pessimista).
     * 2. Só uma amostra (alvo está fora da janela) → snap dela, marcado
     *    `interpolado=false`, se |alvo-amostra| ≤ toleranciaMs; senão null.
     * 3. Histórico vazio ou diff > tolerância → null.
     */
    fun posicaoEm(tsAlvo: Long): GpsFix? = synchronized(lock) {
        if (amostras.isEmpty()) return null

        var anterior: GpsSample? = null
        var posterior: GpsSample? = null
        // After the loop, anterior is the last sample with ts ≤ target and posterior is the first
        // with ts ≥ target. A sample exactly at the target fills both.
        for (a in amostras) {
            if (a.ts <= tsAlvo) anterior = a
            if (a.ts >= tsAlvo) { posterior = a; break }
        }

        val a = anterior
        val b = posterior

        return when {
            a != null && b != null && a.ts != b.ts -> {
                // Example: a.ts=1000, b.ts=3000, target 1500 gives frac=0.25. The earlier a.ts !=
                // b.ts check keeps the divisor non-zero.
                val frac = (tsAlvo - a.ts).toDouble() / (b.ts - a.ts).toDouble()
                GpsFix(
                    lat = a.lat + (b.lat - a.lat) * frac,
                    lon = a.lon + (b.lon - a.lon) * frac,
                    accuracyM = maxOf(a.accuracyM, b.accuracyM),
                    speedMs = a.speedMs + (b.speedMs - a.speedMs) * frac.toFloat(),
                    bearingDeg = interpolarAngulo(a.bearingDeg, b.bearingDeg, frac.toFloat()),
                    altitudeM = a.altitudeM,
                    ts = tsAlvo,
                    interpolado = true,
                )
            }
            // This covers an exact hit on the target timestamp. It is returned as-is, not as
            // interpolated.
            a != null && b != null && a.ts == b.ts ->
                comoFix(a, tsAlvo, interpolado = false)
            // Only anterior is set here, so the target lies after the newest sample.
            a != null && abs(tsAlvo - a.ts) <= toleranciaMs -> comoFix(a, tsAlvo, false)
            // Only posterior is set here, so the target lies before the oldest sample.
            b != null && abs(b.ts - tsAlvo) <= toleranciaMs -> comoFix(b, tsAlvo, false)
            else -> null
        }
    }

    private fun comoFix(s: GpsSample, ts: Long, interpolado: Boolean) = GpsFix(
        lat = s.lat,
        lon = s.lon,
        accuracyM = s.accuracyM,
        speedMs = s.speedMs,
        bearingDeg = s.bearingDeg,
        altitudeM = s.altitudeM,
        ts = ts,
        interpolado = interpolado,
    )

    /** Limpa todo o histórico. */
    fun limpar() = synchronized(lock) { amostras.clear() }

    companion object {
        /**
         * Interpolação circular: usa o caminho mais curto.
         * Ex.: 350° → 10° cruza em +20° (não -340°).
         */
        fun interpolarAngulo(a: Float, b: Float, frac: Float): Float {
            // Mantém delta em [-180, 180).
            val delta = ((b - a) % 360f + 540f) % 360f - 180f
            // Example: a=350, b=10, frac=0.5 gives delta=20 and a result of 360%360=0. Adding 360
            // before the second % keeps negative results within [0, 360).
            return ((a + delta * frac) % 360f + 360f) % 360f
        }
    }
}
