package br.com.cyrivio.urbanvision

import androidx.camera.core.ImageProxy
import br.com.cyrivio.camera.BuracoVisualDetector
import br.com.cyrivio.diagnostico.PipelineStats
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Adapter de [DetectionModel] usando o [BuracoVisualDetector] existente
 * (heurística de componentes conexos).
 */
@Singleton
class HeuristicPotholeModel @Inject constructor(
    private val detector: BuracoVisualDetector,
) : DetectionModel {

    override val modelName = "pothole-heuristic-componentes-conexos"
    override val modelVersion = "3.0"
    override val categorias = setOf(UrbanCategory.BURACO, UrbanCategory.PAVIMENTO_RUIM)

    override fun detectar(
        image: ImageProxy,
        tsFrame: Long,
        speedMs: Float,
    ): List<RawDetection> {
        val deteccoes = detector.analisar(image)
        // This is read right after analisar on the same detector, so it comes from the analysis
        // just made.
        PipelineStats.componentesEncontrados(detector.ultimoTotalComponentes)
        // Category, score and box pass through unchanged. Every detection gets the frame's tsFrame
        // and a constant evidence quality of 0.5.
        return deteccoes.map { d ->
            RawDetection(
                categoria = d.categoria,
                confianca = d.score,
                caixa = d.caixa,
                tsFrame = tsFrame,
                qualidadeEvidencia = 0.5f,
            )
        }
    }
}
