/*
 * Holds the fleet-tracking screen state and connects the panel login, the API session check and
 * the foreground FrotaService. At startup it restores the session and any running tracking from
 * AppPreferences, and restarts the service if tracking was saved but is not running. It then
 * mirrors the service's shared state flows into the UI. Starting and ending tracking go through
 * the API and preferences, and only then send start or stop intents to the service.
 */
package br.com.cyrivio.ui.frota

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.cyrivio.data.prefs.AppPreferences
import br.com.cyrivio.data.remote.ApiClient
import br.com.cyrivio.data.remote.SessaoExpiradaException
import br.com.cyrivio.service.FrotaService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@HiltViewModel
class FrotaViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val prefs: AppPreferences,
    private val api: ApiClient
) : ViewModel() {

    /**
     * Each update replaces the whole FrotaUi through copy, so fields not named in a copy keep
     * their values.
     */
    internal val _ui = MutableStateFlow(FrotaUi())
    val ui: StateFlow<FrotaUi> = _ui

    /**
     * The service's shared state object; its flows are read directly and also collected below.
     */
    private val servico = FrotaService.state

    init {
        // Restaura a sessão e/ou o mapeamento em andamento logo ao abrir.
        viewModelScope.launch {
            val token = prefs.appToken.first()
            val tipoSalvo = prefs.frotaTipo.first()
            // Values from a running service take priority over saved ones. With service prefixo ""
            // and saved "A12", the UI shows "A12".
            _ui.value = _ui.value.copy(
                logado = token.isNotBlank(),
                nome = prefs.appNome.first(),
                email = prefs.appEmail.first(),
                telefone = prefs.appTelefone.first(),
                permissoes = prefs.appPerms.first(),
                tipo = servico.tipo.value.ifBlank { tipoSalvo },
                prefixo = servico.prefixo.value.ifBlank { prefs.frotaPrefixo.first() },
                rotulo = servico.rotulo.value.ifBlank { prefs.frotaRotulo.first() },
            )
            // Restarts the service only when tracking was saved and the service is not running, so
            // it is never started twice.
            if (tipoSalvo.isNotBlank() && !servico.running.value) {
                // Há um mapeamento gravado, mas o serviço não está rodando: religa.
                ligarServico(tipoSalvo, prefs.frotaPrefixo.first(), prefs.frotaRotulo.first())
            }
            // Without a saved token, the server session check is skipped.
            if (token.isBlank()) return@launch
            // Confirma a sessão e atualiza as permissões logo ao abrir.
            try {
                val s = api.appEu(token)
                // Saves the fresh profile again under the same token. An expired session logs out,
                // and any other failure keeps the stored values.
                prefs.setSessaoApp(token, s.nome, s.email, s.telefone, s.permissoes)
                _ui.value = _ui.value.copy(nome = s.nome, telefone = s.telefone, permissoes = s.permissoes)
            } catch (_: SessaoExpiradaException) {
                sair("Sua sessão expirou — entre de novo.")
            } catch (_: Exception) {
                // Em caso de falha, segue com as permissões já gravadas.
            }
        }
        // Espelha o estado do serviço (posições acumuladas, mensagem de aviso).
        viewModelScope.launch { servico.posicoes.collect { _ui.value = _ui.value.copy(posicoesEnviadas = it) } }
        // Every emitted tipo overwrites the UI tipo, including a blank one.
        viewModelScope.launch { servico.tipo.collect { _ui.value = _ui.value.copy(tipo = it) } }
        viewModelScope.launch {
            servico.mensagem.collect { msg ->
                if (msg.isBlank()) return@collect
                // Mensagem de conexão vai para o erro e não substitui o aviso atual.
                if (msg.contains("conexão")) _ui.value = _ui.value.copy(erro = msg)
                else _ui.value = _ui.value.copy(erro = "", aviso = msg)
            }
        }
    }

    /**
     * Editing a field clears the previous error.
     */
    fun setEmail(v: String) { _ui.value = _ui.value.copy(email = v, erro = "") }
    fun setSenha(v: String) { _ui.value = _ui.value.copy(senha = v, erro = "") }

    /** Entra com o e-mail e a senha do painel. */
    fun entrar() {
        val s = _ui.value
        // An input such as "ana" with no "@", or a blank password, sets the error and sends no
        // request.
        if (!s.email.contains("@") || s.senha.isBlank()) {
            _ui.value = s.copy(erro = "Informe o e-mail e a senha do painel."); return
        }
        viewModelScope.launch {
            _ui.value = _ui.value.copy(entrando = true, erro = "", aviso = "")
            try {
                // Uses the snapshot taken before launch, so edits made while the request is
                // running are not sent.
                val r = api.appLogin(s.email, s.senha)
                prefs.setSessaoApp(r.token, r.nome, r.email, r.telefone, r.permissoes)
                _ui.value = _ui.value.copy(
                    logado = true, nome = r.nome, senha = "", telefone = r.telefone,
                    permissoes = r.permissoes,
                    aviso = if (r.permissoes.isEmpty()) "Você entrou, mas seu perfil ainda não libera nenhum mapeamento." else ""
                )
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(erro = e.message ?: "Falha ao entrar")
            }
            // Runs after both success and failure, so the button never stays in the entering
            // state.
            _ui.value = _ui.value.copy(entrando = false)
        }
    }

    fun sair(aviso: String = "") {
        viewModelScope.launch {
            if (_ui.value.tipo.isNotBlank()) encerrarInterno()   // sai encerrando o mapeamento em andamento
            prefs.setSessaoApp("", "", "", "", emptyList())
            // Resets every field to its default, which includes logado = false; only the given
            // notice is kept.
            _ui.value = FrotaUi(aviso = aviso)
        }
    }

    /**
     * Exact match against the permission keys in the companion object.
     */
    fun pode(perm: String) = perm in _ui.value.permissoes

    /** Inicia o mapeamento escolhido na API e liga o serviço. */
    fun iniciar(tipo: String) {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(iniciando = tipo, erro = "", aviso = "")
            try {
                // Sends the stored token and the device id along with the chosen type.
                val r = api.appIniciarMapeamento(prefs.appToken.first(), tipo, prefs.deviceId())
                // Persists the tracking data so that init can restore it and restart the service.
                prefs.setFrota(r.tipo, r.prefixo, r.rotulo, _ui.value.telefone)
                _ui.value = _ui.value.copy(
                    tipo = r.tipo, prefixo = r.prefixo, rotulo = r.rotulo,
                    posicoesEnviadas = 0, aviso = "${r.rotulo} ${r.prefixo} — a central já acompanha a posição."
                )
                // The service starts only after the API accepted the request and the data was
                // saved.
                ligarServico(r.tipo, r.prefixo, r.rotulo)
            } catch (_: SessaoExpiradaException) {
                sair("Sua sessão expirou — entre de novo.")
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(erro = e.message ?: "Falha ao iniciar")
            }
            // iniciando marks the type whose start request is in flight, and it is cleared whatever
            // the outcome.
            _ui.value = _ui.value.copy(iniciando = "")
        }
    }

    /** Encerra o mapeamento neste aparelho: para o serviço e limpa a frota gravada. */
    fun encerrar() {
        viewModelScope.launch {
            encerrarInterno()
            _ui.value = _ui.value.copy(
                tipo = "", rotulo = "", prefixo = "", posicoesEnviadas = 0,
                aviso = "Mapeamento encerrado neste aparelho."
            )
        }
    }

    /**
     * Sends the stop intent and clears the saved tracking while keeping the phone number. The
     * caller resets the UI fields.
     */
    private suspend fun encerrarInterno() {
        context.startService(Intent(context, FrotaService::class.java)
            .setAction(FrotaService.ACTION_STOP))
        prefs.setFrota("", "", "", _ui.value.telefone)
    }

    private fun ligarServico(tipo: String, prefixo: String, rotulo: String) {
        // A foreground start, carrying the type, prefix and label as extras for the service.
        context.startForegroundService(
            Intent(context, FrotaService::class.java)
                .setAction(FrotaService.ACTION_START)
                .putExtra(FrotaService.EXTRA_TIPO, tipo)
                .putExtra(FrotaService.EXTRA_PREFIXO, prefixo)
                .putExtra(FrotaService.EXTRA_ROTULO, rotulo)
        )
    }

    /**
     * Permission keys that pode checks against the list the server returns.
     */
    companion object {
        // Chaves das permissões de mapeamento.
        const val PERM_ESCOLAR = "aplicativo.mapeamento.transporte_escolar"
        const val PERM_PUBLICO = "aplicativo.mapeamento.transporte_publico"
        const val PERM_VIATURA = "aplicativo.mapeamento.viatura"
    }
}
