package br.com.cyrivio.urbanvision

import androidx.camera.core.ImageProxy
import br.com.cyrivio.camera.TexturaVisualDetector
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TexturaPavimentoModel @Inject constructor(
    private val detector: TexturaVisualDetector,
) : DetectionModel {
    override val modelName = "pavimento-heuristic-textura"
    override val modelVersion = "1.0"
    override val categorias = setOf(UrbanCategory.PAVIMENTO_RUIM)

    /**
     * Every texture detector result becomes one PAVIMENTO_RUIM detection with a fixed 0.5
     * evidence quality; an empty analysis gives an empty list.
     */
    override fun detectar(image: ImageProxy, tsFrame: Long, speedMs: Float): List<RawDetection> =
        detector.analisar(image).map {
            RawDetection(
                categoria = UrbanCategory.PAVIMENTO_RUIM,
                confianca = it.score,
                caixa = it.caixa,
                tsFrame = tsFrame,
                qualidadeEvidencia = 0.5f, // qualidade fixa
            )
        }
}
