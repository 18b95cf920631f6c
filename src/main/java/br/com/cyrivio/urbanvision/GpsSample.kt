package br.com.cyrivio.urbanvision

/**
 * Amostra de GPS associada a um instante ([ts]).
 */
data class GpsSample(
    val ts: Long,
    val lat: Double,
    val lon: Double,
    val accuracyM: Float,
    val speedMs: Float = 0f,
    val bearingDeg: Float = 0f,
    val altitudeM: Double? = null,
)
