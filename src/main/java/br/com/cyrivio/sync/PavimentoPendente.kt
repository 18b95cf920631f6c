package br.com.cyrivio.sync

/**
 * Ponto de pavimento à espera de envio; [classe] é "asfalto" ou "terra". Os nomes dos campos são
 * as chaves gravadas pela [PavimentoQueue].
 */
data class PavimentoPendente(
    val ts: Long,
    val lat: Double,
    val lon: Double,
    val classe: String,
    val razaoRB: Float,
    val brilho: Float,
    val speedMs: Float
)
