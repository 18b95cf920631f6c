/*
 * Reads one RGBA camera frame and sorts a rectangle of it into ASFALTO, TERRA or INDEFINIDO by its
 * red-to-blue ratio. analisar picks the rectangle from the frame rotation and samples every
 * PASSO-th pixel on both axes. It sums the channels and per-pixel R/B values, then returns null
 * for a wrong buffer layout, too few usable samples, brightness outside the allowed range, or
 * uneven R/B. The class keeps no state between calls.
 */
package br.com.cyrivio.camera

import android.graphics.PixelFormat
import androidx.camera.core.ImageProxy
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.sqrt

@Singleton
class PavimentoClassifier @Inject constructor() {

    enum class Classe { ASFALTO, TERRA, INDEFINIDO }

    /**
     * Result of one frame: razaoRB is mean R divided by mean B over the sampled pixels, and brilho
     * is the mean of those two and mean G.
     */
    data class Leitura(
        val classe: Classe,
        val razaoRB: Float,
        val brilho: Float,
    )

    fun analisar(image: ImageProxy): Leitura? {
        // Only single-plane RGBA frames (PixelFormat.RGBA_8888, format 1) are analysed
        if (image.format != PixelFormat.RGBA_8888) return null
        if (image.planes.size != 1) return null
        val plano = image.planes.firstOrNull() ?: return null
        val buffer = plano.buffer
        val larguraPixels = image.width
        val alturaPixels = image.height
        if (larguraPixels <= 0 || alturaPixels <= 0) return null
        val rowStride = plano.rowStride
        val pixelStride = plano.pixelStride

        // Region of interest follows the sensor rotation so it always covers the road ahead
        val rotation = ((image.imageInfo.rotationDegrees % 360) + 360) % 360
        /**
         * Example at rotation 0 for 640x480: rows 297..456 and columns 160..480, sampled as 40
         * rows by 81 columns.
         */
        val (xIni, xFim, yIni, yFim) = when (rotation) {
            90 -> {
                val roiX0 = (larguraPixels * ROI_TOPO).toInt()
                val roiX1 = (larguraPixels * ROI_BASE).toInt().coerceAtMost(larguraPixels - 1)
                val halfY = (alturaPixels * ROI_LARGURA / 2f).toInt()
                val roiY0 = (alturaPixels / 2 - halfY).coerceAtLeast(0)
                val roiY1 = (alturaPixels / 2 + halfY).coerceAtMost(alturaPixels - 1)
                Quad(roiX0, roiX1, roiY0, roiY1)
            }
            180 -> {
                val roiY0 = (alturaPixels * (1f - ROI_BASE)).toInt().coerceAtLeast(0)
                val roiY1 = (alturaPixels * (1f - ROI_TOPO)).toInt().coerceAtMost(alturaPixels - 1)
                val halfX = (larguraPixels * ROI_LARGURA / 2f).toInt()
                val roiX0 = (larguraPixels / 2 - halfX).coerceAtLeast(0)
                val roiX1 = (larguraPixels / 2 + halfX).coerceAtMost(larguraPixels - 1)
                Quad(roiX0, roiX1, roiY0, roiY1)
            }
            270 -> {
                val roiX0 = (larguraPixels * (1f - ROI_BASE)).toInt().coerceAtLeast(0)
                val roiX1 = (larguraPixels * (1f - ROI_TOPO)).toInt().coerceAtMost(larguraPixels - 1)
                val halfY = (alturaPixels * ROI_LARGURA / 2f).toInt()
                val roiY0 = (alturaPixels / 2 - halfY).coerceAtLeast(0)
                val roiY1 = (alturaPixels / 2 + halfY).coerceAtMost(alturaPixels - 1)
                Quad(roiX0, roiX1, roiY0, roiY1)
            }
            else -> {
                val roiY0 = (alturaPixels * ROI_TOPO).toInt()
                val roiY1 = (alturaPixels * ROI_BASE).toInt().coerceAtMost(alturaPixels - 1)
                val halfX = (larguraPixels * ROI_LARGURA / 2f).toInt()
                val roiX0 = (larguraPixels / 2 - halfX).coerceAtLeast(0)
                val roiX1 = (larguraPixels / 2 + halfX).coerceAtMost(larguraPixels - 1)
                Quad(roiX0, roiX1, roiY0, roiY1)
            }
        }

        /**
         * A frame too small to give a non-empty rectangle is rejected here before any sampling.
         */
        if (yFim <= yIni) return null
        if (xFim <= xIni) return null

        var somaR = 0L
        var somaG = 0L
        var somaB = 0L
        var somaRbRatio = 0.0
        var somaRbQuadrado = 0.0
        var n = 0
        var amostras = 0
        var y = yIni
        while (y <= yFim) {
            // Offsets are byte positions, so the row uses rowStride and the column uses
            // pixelStride; absolute get leaves the buffer position unchanged.
            val linhaBase = y * rowStride
            var x = xIni
            while (x <= xFim) {
                val idx = linhaBase + x * pixelStride
                // Pixels whose three bytes would pass the buffer limit are skipped and not
                // counted.
                if (idx + 2 < buffer.limit()) {
                    val r = (buffer.get(idx).toInt() and 0xFF)
                    val g = (buffer.get(idx + 1).toInt() and 0xFF)
                    val b = (buffer.get(idx + 2).toInt() and 0xFF)
                    somaR += r
                    somaG += g
                    somaB += b
                    amostras++
                    if (b > 4) {
                        val razao = r.toDouble() / b.toDouble()
                        somaRbRatio += razao
                        somaRbQuadrado += razao * razao
                        n++
                    }
                }
                x += PASSO
            }
            y += PASSO
        }
        /**
         * At least 50 ratio samples are required; since amostras is never below n, the means below
         * never divide by zero.
         */
        if (n < 50) return null

        // The channel sums cover every sampled pixel, so their means divide by all of them.
        val mediaR = somaR.toFloat() / amostras
        val mediaG = somaG.toFloat() / amostras
        val mediaB = somaB.toFloat() / amostras
        val luma = (mediaR + mediaG + mediaB) / 3f

        if (luma < LUMA_MINIMA || luma > LUMA_MAXIMA) return null

        // Coefficient of variation of R/B rejects non-uniform surfaces
        val mediaRbSt = (somaRbRatio / n).toFloat()
        /**
         * Variance as E[x²] minus the squared mean can come out slightly negative from rounding,
         * hence the clamp to zero below.
         */
        val varianciaRb = (somaRbQuadrado / n - mediaRbSt * mediaRbSt).toFloat()
        val coefVar = if (mediaRbSt > 0f) sqrt(varianciaRb.coerceAtLeast(0f).toDouble()).toFloat() / mediaRbSt else 1f

        if (coefVar > CV_MAXIMO) {
            return null
        }

        /**
         * Example: means R 110 and B 100 give 1.1, which is ASFALTO; 1.3 falls between the
         * thresholds and is INDEFINIDO; 1.5 is TERRA.
         */
        val razaoRB = if (mediaB > 1f) mediaR / mediaB else 0f
        val classe = when {
            razaoRB <= 0f -> Classe.INDEFINIDO
            razaoRB < LIMIAR_ASFALTO -> Classe.ASFALTO
            razaoRB > LIMIAR_TERRA -> Classe.TERRA
            else -> Classe.INDEFINIDO
        }

        return Leitura(classe = classe, razaoRB = razaoRB, brilho = luma)
    }

    /**
     * Holds the four inclusive bounds so each rotation branch can return them together for
     * destructuring.
     */
    private data class Quad(val x0: Int, val x1: Int, val y0: Int, val y1: Int)

    companion object {
        /**
         * Sampling step in pixels on both axes, which cuts the work to about one pixel in sixteen.
         */
        const val PASSO = 4
        /**
         * ROI_TOPO and ROI_BASE are fractions along the frame's far axis, and ROI_LARGURA is the
         * fraction of the other axis centred on its middle.
         */
        const val ROI_BASE = 0.95f
        const val ROI_TOPO = 0.62f
        const val ROI_LARGURA = 0.50f
        /**
         * Bounds apply to the 0..255 average of the three channel means.
         */
        const val LUMA_MINIMA = 45f
        const val LUMA_MAXIMA = 240f
        const val CV_MAXIMO = 0.28f
        /**
         * Ratios below LIMIAR_ASFALTO or above LIMIAR_TERRA decide the class; the band between
         * them stays INDEFINIDO.
         */
        const val LIMIAR_ASFALTO = 1.18f
        const val LIMIAR_TERRA = 1.42f
    }
}
