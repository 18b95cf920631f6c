/*
 * Carries one confirmed track together with its best detection. confianca and caixa read through
 * to that detection, so they always match it.
 */
package br.com.cyrivio.urbanvision

/**
 * Evento confirmado pelo [EventTracker]: um track que atingiu o mínimo de
 * hits. [deteccao] é a melhor evidência do track.
 */
data class ConfirmedEvent(
    val trackId: Long,
    val categoria: UrbanCategory,
    val deteccao: RawDetection,
    val primeiroFrameTs: Long,
    val confirmadoTs: Long,
    val frames: Int,
    val severidade: Severity,
    val scoreSeveridade: Float,
) {
    val confianca: Float get() = deteccao.confianca
    val caixa: BoundingBox get() = deteccao.caixa
}
