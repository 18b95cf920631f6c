package br.com.cyrivio.urbanvision

/**
 * Posição estimada do GPS em um instante específico (ts em epoch millis).
 *
 * - [interpolado]=true  → estimado entre duas amostras reais (bracketed).
 * - [interpolado]=false → snap da amostra mais próxima no tempo (sem bracket).
 */
data class GpsFix(
    val lat: Double,
    val lon: Double,
    val accuracyM: Float,
    val speedMs: Float,
    val bearingDeg: Float,
    val altitudeM: Double?,
    val ts: Long,
    val interpolado: Boolean,
) {
    /** Qualidade GPS derivada da precisão horizontal. */
    val qualidade: LocationQuality
        get() = when {
            // Thresholds are inclusive: exactly 10 m is BOA and exactly 30 m is RAZOAVEL. A NaN
            // accuracy fails both tests and ends up RUIM.
            accuracyM <= 10f -> LocationQuality.BOA
            accuracyM <= 30f -> LocationQuality.RAZOAVEL
            else -> LocationQuality.RUIM
        }
}
