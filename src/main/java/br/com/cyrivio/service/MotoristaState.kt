package br.com.cyrivio.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Estado do modo motorista compartilhado entre o [MotoristaService] e a tela do
 * motorista. A UI observa os flows; o servico os atualiza.
 */
class MotoristaState {
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running

    private val _linhaAtiva = MutableStateFlow("")
    val linhaAtiva: StateFlow<String> = _linhaAtiva

    private val _prefixo = MutableStateFlow("")
    val prefixo: StateFlow<String> = _prefixo

    private val _posicoes = MutableStateFlow(0)
    val posicoes: StateFlow<Int> = _posicoes

    private val _mensagem = MutableStateFlow("")
    val mensagem: StateFlow<String> = _mensagem

    /**
     * Each start resets the counter and clears any old message.
     */
    fun iniciar(linha: String, prefixo: String) {
        _linhaAtiva.value = linha
        _prefixo.value = prefixo
        _posicoes.value = 0
        _mensagem.value = ""
        _running.value = true
    }

    fun posicaoEnviada() {
        // Counts only successful sends since the last iniciar; a success also clears the
        // connection message.
        _posicoes.value = _posicoes.value + 1
        _mensagem.value = ""
    }

    /**
     * Only the message changes; running stays as it was.
     */
    fun semConexao() {
        _mensagem.value = "Sem conexão — tentando de novo"
    }

    /** A central encerrou a viagem: para e avisa o motorista. */
    fun encerradaPelaCentral() {
        // The prefixo is kept.
        _linhaAtiva.value = ""
        _running.value = false
        _mensagem.value = "A central encerrou esta viagem."
    }

    /**
     * The message and counter are left as they were.
     */
    fun encerrar() {
        _linhaAtiva.value = ""
        _running.value = false
    }
}
