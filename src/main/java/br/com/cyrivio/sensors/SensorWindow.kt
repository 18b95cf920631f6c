package br.com.cyrivio.sensors

/**
 * Janela de dados de sensor para análise.
 */
data class SensorWindow(
    val samples: List<FloatArray>,   // [x, y, z] em m/s² (aceleração linear)
    val durationMs: Long,
    val latitude: Double,
    val longitude: Double,
    val speedMs: Float,
    val timestamp: Long,
    val accuracyM: Float = 0f // precisão horizontal do GPS (m); 0 = sem precisão, não penaliza
)
