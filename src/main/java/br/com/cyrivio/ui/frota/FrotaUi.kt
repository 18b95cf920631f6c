package br.com.cyrivio.ui.frota

/** Estado da interface de frota. */
data class FrotaUi(
    // Sessão
    val logado: Boolean = false,
    val nome: String = "",
    val telefone: String = "",
    val permissoes: List<String> = emptyList(),
    // Entrada
    val email: String = "",
    val senha: String = "",
    val entrando: Boolean = false,
    // Identificação
    val tipo: String = "",
    val prefixo: String = "",
    val rotulo: String = "",
    val iniciando: String = "",
    // Transmissão
    val posicoesEnviadas: Int = 0,
    // Mensagens
    val erro: String = "",
    val aviso: String = "",
)
