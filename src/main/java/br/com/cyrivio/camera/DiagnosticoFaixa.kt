package br.com.cyrivio.camera

import br.com.cyrivio.urbanvision.BoundingBox

/** Diagnóstico completo de uma faixa da imagem. */
data class DiagnosticoFaixa(
    val faixa: Int,
    val temDados: Boolean,
    val motivoSemDados: String? = null,
    val lumaMedia: Float = 0f,
    val componentes: List<ComponenteDiagnostico> = emptyList(),
    val passou: Boolean = false,
    /** Caixa delimitadora associada a esta faixa, ou `null` quando não há. */
    val caixa: BoundingBox? = null,
)
