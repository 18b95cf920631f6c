package br.com.cyrivio.data.remote

/** Veículo da frota vinculado pelo servidor. */
data class FrotaRegistro(
    val tipo: String,
    val prefixo: String,
    val municipio: String,
    val rotulo: String
)
