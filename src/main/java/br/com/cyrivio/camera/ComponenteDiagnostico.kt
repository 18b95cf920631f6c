package br.com.cyrivio.camera

import br.com.cyrivio.urbanvision.BoundingBox
import br.com.cyrivio.urbanvision.UrbanCategory

/** Um componente encontrado na imagem, com os critérios usados no diagnóstico. */
data class ComponenteDiagnostico(
    val id: Int,
    val categoria: UrbanCategory,
    val caixa: BoundingBox,
    val criterios: List<CriterioDiagnostico>,
    /** true = componente aprovado no diagnóstico. */
    val passou: Boolean,
)
