/*
 * Holds an axis-aligned box in normalized scene coordinates, derives its size, center and area,
 * and measures how much two boxes overlap as intersection over union.
 */
package br.com.cyrivio.urbanvision

/**
 * Caixa delimitadora em coordenadas normalizadas da cena (`0..1`, origem no
 * canto superior esquerdo).
 */
data class BoundingBox(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    val largura: Float get() = right - left
    val altura: Float get() = bottom - top
    val centroX: Float get() = (left + right) / 2f
    val centroY: Float get() = (top + bottom) / 2f
    val area: Float get() = largura * altura

    /** Interseção sobre união com [other]; `0` sem interseção ou com união vazia. */
    fun iou(other: BoundingBox): Float {
        val iw = minOf(right, other.right) - maxOf(left, other.left)
        val ih = minOf(bottom, other.bottom) - maxOf(top, other.top)
        if (iw <= 0f || ih <= 0f) return 0f
        val inter = iw * ih
        // For two 0.4 × 0.4 boxes offset by 0.2 on both axes, inter is 0.04, the union is 0.16 +
        // 0.16 − 0.04 = 0.28, and the IoU is about 0.143. Boxes that only touch have no overlap
        // and return 0.
        val uniao = area + other.area - inter
        return if (uniao <= 0f) 0f else inter / uniao
    }
}
