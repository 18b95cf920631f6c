/*
 * Exposes the fleet service's state as read-only StateFlows backed by private mutable flows;
 * FrotaService calls these methods as a session starts, sends positions, loses the network, is
 * unlinked or stops.
 */
package br.com.cyrivio.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Estado observável do serviço de frota. */
class FrotaState {
    private val _running  = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running
    private val _tipo     = MutableStateFlow("")        // "viatura" | "publico" | "escolar"
    val tipo: StateFlow<String> = _tipo
    private val _prefixo  = MutableStateFlow("")
    val prefixo: StateFlow<String> = _prefixo
    private val _rotulo   = MutableStateFlow("")
    val rotulo: StateFlow<String> = _rotulo
    private val _posicoes = MutableStateFlow(0)         // quantas enviadas desde que entrou em serviço
    val posicoes: StateFlow<Int> = _posicoes
    private val _mensagem = MutableStateFlow("")        // última mensagem relevante (ex.: aviso de erro)
    val mensagem: StateFlow<String> = _mensagem

    fun iniciar(tipo: String, prefixo: String, rotulo: String) {
        _tipo.value    = tipo
        _prefixo.value = prefixo
        _rotulo.value  = rotulo
        // A new start zeroes the counter and clears any old message, such as an unlink notice.
        _posicoes.value = 0
        _mensagem.value = ""
        _running.value = true
    }

    fun posicaoEnviada() {
        // Also clears the message, so a connection warning vanishes after the next successful
        // send.
        _posicoes.value = _posicoes.value + 1
        _mensagem.value = ""
    }

    fun semConexao() {
        _mensagem.value = "Sem conexão — tentando de novo"
    }

    fun desvinculado() {
        _tipo.value = ""
        _running.value = false
        _mensagem.value = "Este aparelho não está mais vinculado. Registre de novo."
    }

    /**
     * Unlike desvinculado, keeps the last message and the position count visible after stopping.
     */
    fun encerrar() {
        _tipo.value    = ""
        _running.value = false
    }
}
