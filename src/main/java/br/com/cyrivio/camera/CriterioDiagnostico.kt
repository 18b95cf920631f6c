package br.com.cyrivio.camera

/** Um critério medido num componente, com o valor obtido e o limite exigido (se houver). */
data class CriterioDiagnostico(
    val nome: String,
    val valor: Float,
    val minimo: Float? = null,
    val maximo: Float? = null,
    val passou: Boolean,
)
