/*
 * Collects diagnostic counters from the detection pipeline stages into one shared singleton and
 * exposes them as read-only StateFlows for observers. Each stage calls its own report method.
 * Cumulative counts grow by addition, while latency, total tracks created and the current
 * candidate list are overwritten with the latest value. reiniciar returns every flow to its
 * initial value.
 */
package br.com.cyrivio.diagnostico

import br.com.cyrivio.urbanvision.BoundingBox
import br.com.cyrivio.urbanvision.EventTracker
import br.com.cyrivio.urbanvision.UrbanCategory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * PONTO ÚNICO DE DIAGNÓSTICO.
 *
 * As etapas da esteira de detecção (frames analisados, candidatos brutos,
 * componentes conectados, tracks, confirmados, ocorrências) reportam aqui,
 * e os valores ficam expostos como fluxos observáveis.
 */
object PipelineStats {

    /**
     * Each public StateFlow is the same object as its private MutableStateFlow, viewed through a
     * read-only type, so only this object's methods can write it.
     */
    private val _framesAnalisados = MutableStateFlow(0)
    val framesAnalisados: StateFlow<Int> = _framesAnalisados

    private val _candidatosBrutos = MutableStateFlow(0)
    val candidatosBrutos: StateFlow<Int> = _candidatosBrutos

    private val _componentesEncontrados = MutableStateFlow(0)
    val componentesEncontrados: StateFlow<Int> = _componentesEncontrados

    /**
     * Holds only the most recent measurement, not a sum or average: calls with 40 then 25 leave
     * 25.
     */
    private val _latenciaModeloMs = MutableStateFlow(0L)
    val latenciaModeloMs: StateFlow<Long> = _latenciaModeloMs

    /**
     * Replaced with the total the caller passes to atualizarTracks rather than counted here.
     */
    private val _tracksCriados = MutableStateFlow(0L)
    val tracksCriados: StateFlow<Long> = _tracksCriados

    private val _confirmados = MutableStateFlow(0)
    val confirmados: StateFlow<Int> = _confirmados

    private val _ocorrencias = MutableStateFlow(0)
    val ocorrencias: StateFlow<Int> = _ocorrencias

    private val _ultimaOcorrencia = MutableStateFlow<OcorrenciaUi?>(null)
    val ultimaOcorrencia: StateFlow<OcorrenciaUi?> = _ultimaOcorrencia

    /**
     * Replaced as a whole on each atualizarTracks call, so tracks missing from the new snapshot
     * disappear from this list.
     */
    private val _candidatosAtuais = MutableStateFlow<List<CandidatoUi>>(emptyList())
    val candidatosAtuais: StateFlow<List<CandidatoUi>> = _candidatosAtuais

    fun frameAnalisado() { _framesAnalisados.value += 1 }
    fun candidatosBrutosDetectados(quantos: Int) { _candidatosBrutos.value += quantos }
    fun componentesEncontrados(quantos: Int) { _componentesEncontrados.value += quantos }
    fun latenciaModelo(ms: Long) { _latenciaModeloMs.value = ms }
    /**
     * Each snapshot entry becomes one CandidatoUi, and the confirmado flag picks the status: true
     * gives CONFIRMADO, false gives RASTREANDO.
     */
    fun atualizarTracks(snapshot: List<EventTracker.TrackSnapshot>, totalCriados: Long) {
        _tracksCriados.value = totalCriados
        _candidatosAtuais.value = snapshot.map { t ->
            CandidatoUi(
                trackId = t.id,
                categoria = t.categoria,
                caixa = t.caixa,
                status = if (t.confirmado) Status.CONFIRMADO else Status.RASTREANDO,
                hits = t.hits,
                confianca = t.confianca
            )
        }
    }
    fun eventoConfirmado() { _confirmados.value += 1 }
    /**
     * Counts the occurrence and keeps only the newest one, so a second call overwrites the first.
     */
    fun ocorrenciaRegistrada(codigo: String, categoria: UrbanCategory, caixa: BoundingBox, ts: Long) {
        _ocorrencias.value += 1
        _ultimaOcorrencia.value = OcorrenciaUi(codigo, categoria, caixa, ts)
    }

    /**
     * Sets counters back to zero, clears the candidate list and nulls the last occurrence.
     */
    fun reiniciar() {
        _framesAnalisados.value = 0
        _candidatosBrutos.value = 0
        _componentesEncontrados.value = 0
        _latenciaModeloMs.value = 0L
        _tracksCriados.value = 0L
        _confirmados.value = 0
        _ocorrencias.value = 0
        _candidatosAtuais.value = emptyList()
        _ultimaOcorrencia.value = null
    }

    data class CandidatoUi(
        val trackId: Long,
        val categoria: UrbanCategory,
        val caixa: BoundingBox,
        val status: Status,
        val hits: Int,
        val confianca: Float
    )

    enum class Status { CANDIDATO, RASTREANDO, CONFIRMADO }

    data class OcorrenciaUi(
        val codigo: String,
        val categoria: UrbanCategory,
        val caixa: BoundingBox,
        val ts: Long
    )
}
