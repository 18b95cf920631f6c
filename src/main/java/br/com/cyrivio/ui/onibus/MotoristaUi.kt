package br.com.cyrivio.ui.onibus

/** Estado da interface do motorista. */
data class MotoristaUi(
    // Entrada
    val codigo: String = "",
    val prefixo: String = "",
    // Viagem
    val linhaAtiva: String = "",
    val posicoesEnviadas: Int = 0,
    val enviando: Boolean = false,
    // Mensagens
    val erro: String = "",
    val aviso: String = "",
)
