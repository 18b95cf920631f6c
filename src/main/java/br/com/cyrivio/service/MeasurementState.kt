package br.com.cyrivio.service

import br.com.cyrivio.domain.model.ComfortLevel
import br.com.cyrivio.domain.model.ComfortReading

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Estado de medição observável pela UI, exposto como `StateFlow` puro.
 */
class MeasurementState {
    private val _isRunning     = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning

    private val _lastReading   = MutableStateFlow<ComfortReading?>(null)
    val lastReading: StateFlow<ComfortReading?> = _lastReading

    private val _currentLevel  = MutableStateFlow(ComfortLevel.UNKNOWN)
    val currentLevel: StateFlow<ComfortLevel> = _currentLevel

    private val _readingCount  = MutableStateFlow(0)
    val readingCount: StateFlow<Int> = _readingCount

    private val _currentSpeedMs = MutableStateFlow(0f)
    val currentSpeedMs: StateFlow<Float> = _currentSpeedMs

    private val _fotosAutomaticas = MutableStateFlow(0)
    val fotosAutomaticas: StateFlow<Int> = _fotosAutomaticas

    private val _impactos = MutableStateFlow(0)
    val impactos: StateFlow<Int> = _impactos

    /** true enquanto a câmera está ativa (para a UI mostrar "ativa"). */
    private val _cameraAtiva = MutableStateFlow(false)
    val cameraAtiva: StateFlow<Boolean> = _cameraAtiva

    /** Quantas fotos visuais já houve. */
    private val _fotosVisuais = MutableStateFlow(0)
    val fotosVisuais: StateFlow<Int> = _fotosVisuais

    /**
     * Conta mais uma foto automática. Não entra na contagem de impactos.
     */
    fun setFotoAutomatica(picoMs2: Float) {
        _fotosAutomaticas.value = _fotosAutomaticas.value + 1
    }

    fun setCameraAtiva(v: Boolean) { _cameraAtiva.value = v }

    fun setFotoVisual(@Suppress("UNUSED_PARAMETER") score: Float) {
        _fotosVisuais.value = _fotosVisuais.value + 1
    }

    /** Conta mais um impacto detectado (pico em m/s²). */
    fun setImpacto(@Suppress("UNUSED_PARAMETER") picoMs2: Float) {
        _impactos.value = _impactos.value + 1
    }

    fun setRunning(running: Boolean) {
        _isRunning.value = running
        // Stopping resets the live values but keeps lastReading and all counters, so the last
        // session's totals stay visible.
        if (!running) {
            _currentLevel.value = ComfortLevel.UNKNOWN
            _currentSpeedMs.value = 0f
            _cameraAtiva.value = false
        } else {
            // Nova sessão começa com contador visual zerado.
            _fotosVisuais.value = 0
        }
    }

    fun setReading(reading: ComfortReading) {
        _lastReading.value = reading
        _currentLevel.value = reading.comfortLevel
        _currentSpeedMs.value = reading.speedMs
        // Only valid readings count. setNoData never increments this.
        _readingCount.value = _readingCount.value + 1
    }

    /** Atualiza velocidade exibida na UI mesmo quando ainda não há índice válido. */
    fun setNoData(speedMs: Float) {
        _currentSpeedMs.value = speedMs
        // lastReading is left untouched, so it can be older than the level and speed shown now.
        _currentLevel.value = ComfortLevel.UNKNOWN
    }
}
