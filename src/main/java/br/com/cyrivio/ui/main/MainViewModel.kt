/*
 * Connects the main screen to the measurement service, the preferences, the camera and the reading
 * repository. Live session values are read from the shared MeasurementService.state flows, not
 * collected here. Measurement starts and stops through intents that carry the service's actions.
 * The camera preview is attached by passing a surface provider and released by passing null.
 */
package br.com.cyrivio.ui.main

import android.content.Context
import android.content.Intent
import androidx.camera.core.Preview
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.cyrivio.camera.PotholeCamera
import br.com.cyrivio.data.prefs.AppPreferences
import br.com.cyrivio.domain.model.ComfortLevel
import br.com.cyrivio.domain.model.ComfortReading
import br.com.cyrivio.domain.repository.ReadingRepository
import br.com.cyrivio.service.MeasurementService
import br.com.cyrivio.service.MeasurementState
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class MainViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: ReadingRepository,
    private val prefs: AppPreferences,
    private val camera: PotholeCamera
) : ViewModel() {

    // Estado do serviço vem direto da companion — sem polling
    private val state: MeasurementState = MeasurementService.state

    /**
     * These fields point to the service's own flow instances, so no extra coroutine or copy of the
     * state is created.
     */
    val isRunning:      StateFlow<Boolean>       = state.isRunning
    val currentLevel:   StateFlow<ComfortLevel>  = state.currentLevel
    val lastReading:    StateFlow<ComfortReading?> = state.lastReading
    val readingCount:   StateFlow<Int>           = state.readingCount
    val currentSpeedMs: StateFlow<Float>         = state.currentSpeedMs
    val cameraAtiva:    StateFlow<Boolean>       = state.cameraAtiva
    val fotosVisuais:   StateFlow<Int>           = state.fotosVisuais

    /** Preferência: inspeção visual em tempo real (preview ao vivo). */
    val cameraTempoReal: StateFlow<Boolean> = prefs.cameraTempoReal
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    fun setCameraTempoReal(v: Boolean) {
        // Only the preference is written; cameraTempoReal changes when prefs.cameraTempoReal emits
        // the new value.
        viewModelScope.launch { prefs.setCameraTempoReal(v) }
    }

    /** Liga/desliga o preview ao vivo da câmera; null desliga. */
    fun anexarPreview(surface: Preview.SurfaceProvider?) = camera.anexarPreview(surface)

    // Total de leituras do banco (independente da sessão atual)
    val totalReadings: StateFlow<List<ComfortReading>> = repository.getAllReadings()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun startMeasurement() {
        val intent = Intent(context, MeasurementService::class.java).apply {
            action = MeasurementService.ACTION_START
        }
        // The service is started with startForegroundService because Android restricts background
        // service starts on newer versions; the service must then call startForeground within a
        // short time.
        context.startForegroundService(intent)
    }

    fun stopMeasurement() {
        val intent = Intent(context, MeasurementService::class.java).apply {
            action = MeasurementService.ACTION_STOP
        }
        // Stopping is sent as a start command that carries ACTION_STOP rather than a stopService
        // call, so the running service receives it like any other command.
        context.startService(intent)
    }
}
