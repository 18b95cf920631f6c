package br.com.cyrivio.sync

/**
 * Impacto à espera de envio. Os nomes dos campos são as chaves gravadas pela [ImpactQueue].
 */
data class ImpactoPendente(
    val ts: Long,
    val lat: Double,
    val lon: Double,
    val picoMs2: Float,
    val speedMs: Float
)
