package br.com.cyrivio.urbanvision

/**
 * Detecção crua de um frame, antes do rastreamento ([EventTracker]).
 *
 * [caixa] em coordenadas normalizadas da cena; [qualidadeEvidencia] (`0..1`)
 * escolhe a melhor detecção de um track como evidência.
 */
data class RawDetection(
    val categoria: UrbanCategory,
    val confianca: Float,
    val caixa: BoundingBox,
    val tsFrame: Long,
    val qualidadeEvidencia: Float,
)
