/*
 * Immutable domain reading passed between the database mapping, the screens and the exporter.
 * Derived getters supply alternate names and unit conversions without storing extra state.
 */
package br.com.cyrivio.domain.model

import br.com.cyrivio.util.toKmh

/**
 * Uma leitura de conforto (janela de 2 s). [id] é 0 até a leitura ser gravada.
 */
data class ComfortReading(
    val timestamp: Long,
    val latitude: Double,
    val longitude: Double,
    val speedMs: Float,
    val score: Int,
    val confidence: Float,
    val comfortLevel: ComfortLevel,
    val verticalRms: Float,
    val horizontalRms: Float,
    val sampleCount: Int,
    val id: Long = 0,
) {
    /**
     * These aliases return the same values as score and confidence, so callers can use either
     * name.
     */
    val comfortScore: Int get() = score
    val confidenceScore: Float get() = confidence
    val speedKmh: Float get() = speedMs.toKmh()
    /** Confiança de 0,7 ou mais destaca a leitura como confiável. */
    val isHighConfidence: Boolean get() = confidence >= 0.7f
}
