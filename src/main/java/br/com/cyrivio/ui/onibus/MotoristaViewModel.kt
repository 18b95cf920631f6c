package br.com.cyrivio.ui.onibus

import android.content.Context
import android.content.Intent

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.com.cyrivio.data.prefs.AppPreferences
import br.com.cyrivio.data.remote.ApiClient
import br.com.cyrivio.service.MotoristaService
import br.com.cyrivio.service.MotoristaState

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Estado observável pela tela do motorista. */
@HiltViewModel
class MotoristaViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val prefs: AppPreferences,
    private val api: ApiClient,
) : ViewModel() {

    private val _ui = MutableStateFlow(MotoristaUi())
    val ui: StateFlow<MotoristaUi> = _ui
    private val servico: MotoristaState = MotoristaService.state

    init {
        // Ao abrir o app, restaura o estado (viagem anterior ou em andamento no serviço).
        viewModelScope.launch {
            val linhaSalva = prefs.onibusLinha.first()
            val prefixoSalvo = prefs.onibusPrefixo.first()
            // The line the service is running wins; the saved line fills in only when the service
            // reports a blank one.
            val linhaAtiva = servico.linhaAtiva.value.ifBlank { linhaSalva }
            _ui.value = _ui.value.copy(
                linhaAtiva = linhaAtiva,
                prefixo = servico.prefixo.value.ifBlank { prefixoSalvo },
            )
            // Se havia uma viagem salva e o serviço não está rodando, retoma.
            if (linhaSalva.isNotBlank() && !servico.running.value) {
                // This restarts with the saved line and prefix, not the merged ones, and only if
                // the service is stopped. That avoids a second start on reopen.
                ligarServico(linhaSalva, prefixoSalvo)
            }
        }
        // Acompanha posições, linha ativa e mensagens emitidas pelo serviço.
        viewModelScope.launch {
            servico.posicoes.collect { sent -> _ui.value = _ui.value.copy(posicoesEnviadas = sent) }
        }
        viewModelScope.launch {
            servico.linhaAtiva.collect { linha -> _ui.value = _ui.value.copy(linhaAtiva = linha) }
        }
        viewModelScope.launch {
            servico.mensagem.collect { msg ->
                if (msg.isNotBlank()) {
                    // Mensagens de conexão são erros; as demais viram aviso.
                    val falhaConexao = msg.contains("conexão")
                    // A message containing "conexão" replaces the error and keeps the current
                    // notice. Any other message becomes the notice and clears the error. Blank
                    // messages are ignored.
                    _ui.value = _ui.value.copy(
                        erro = if (falhaConexao) msg else "",
                        aviso = if (falhaConexao) _ui.value.aviso else msg,
                    )
                }
            }
        }
    }

    fun setCodigo(v: String) { _ui.value = _ui.value.copy(codigo = v, erro = "") }

    fun setPrefixo(v: String) { _ui.value = _ui.value.copy(prefixo = v) }

    /** Valida o código na API e, se válido, dispara o serviço em foreground. */
    fun assumirLinha() {
        // The code and prefix are read once here. Edits made while the request runs are not sent
        // or saved.
        val atual = _ui.value
        if (atual.codigo.isBlank()) {
            _ui.value = atual.copy(erro = "Digite o código da linha")
            return
        }
        viewModelScope.launch {
            _ui.value = _ui.value.copy(enviando = true, erro = "")
            try {
                // Inicia a viagem no servidor com o código informado.
                val idAparelho = prefs.deviceId()
                val linha = api.iniciarViagem(idAparelho, atual.codigo, atual.prefixo)

                // Saving the line and prefix lets init resume this trip after the app reopens.
                prefs.setOnibusLinha(linha)
                prefs.setOnibusPrefixo(atual.prefixo)
                _ui.value = _ui.value.copy(
                    codigo = "", linhaAtiva = linha, posicoesEnviadas = 0,
                    aviso = "Os passageiros já veem este ônibus no mapa.",
                )
                ligarServico(linha, atual.prefixo)
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(erro = e.message ?: "Falha ao iniciar")
            }
            // The loading flag is reset after both success and failure.
            _ui.value = _ui.value.copy(enviando = false)
        }
    }

    /** Para o serviço, encerra a viagem no servidor e limpa o estado. */
    fun encerrarViagem() {
        viewModelScope.launch {
            // Para o serviço local.
            val intent = Intent(context, MotoristaService::class.java).apply {
                action = MotoristaService.ACTION_STOP
            }
            // The stop is sent before the server call, so the local service stops even without
            // network.
            context.startService(intent)

            // Encerra a viagem no servidor.
            try {
                val idAparelho = prefs.deviceId()
                api.encerrarViagem(idAparelho)
            } catch (_: Exception) {
                // Falha de rede não impede o encerramento local.
            }

            // Only the line is cleared; the saved prefix stays to prefill the next trip.
            prefs.setOnibusLinha("")
            _ui.value = _ui.value.copy(linhaAtiva = "", posicoesEnviadas = 0, aviso = "Viagem encerrada. O ônibus saiu do mapa.")
        }
    }

    private fun ligarServico(linha: String, prefixo: String) {
        val intent = Intent(context, MotoristaService::class.java).apply {
            action = MotoristaService.ACTION_START
            putExtra(MotoristaService.EXTRA_LINHA, linha)
            putExtra(MotoristaService.EXTRA_PREFIXO, prefixo)
        }
        // Android requires a service started this way to call startForeground shortly after
        // starting.
        context.startForegroundService(intent)
    }
}
