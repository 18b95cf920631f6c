/*
 * Exposes stored preferences as StateFlows for a settings screen and writes changes back in
 * viewModelScope coroutines. The upload toggles also drive UploadScheduler. Turning uploads off
 * cancels periodic work. Turning them on schedules periodic work and an immediate upload, using
 * the stored Wi-Fi setting. Changing Wi-Fi-only reschedules only while uploads are on.
 */
package br.com.cyrivio.ui.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.cyrivio.data.prefs.AppPreferences
import br.com.cyrivio.sync.UploadScheduler
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val prefs: AppPreferences,
) : ViewModel() {

    /**
     * Each flow shares the preference only while it is collected, and shows the given default (for
     * example sensitivity 1.0f) until the first stored value arrives.
     */
    val sensitivity:     StateFlow<Float>   = prefs.sensitivity    .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), 1.0f)
    val highAccuracy:    StateFlow<Boolean> = prefs.highAccuracy   .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), true)
    val uploadEnabled:   StateFlow<Boolean> = prefs.uploadEnabled  .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), true)
    val wifiOnly:        StateFlow<Boolean> = prefs.wifiOnly       .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), true)
    val veiculo:         StateFlow<String>  = prefs.veiculo        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), "carro")
    val cameraAuto:      StateFlow<Boolean> = prefs.cameraAuto     .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), false)

    /**
     * Setters return at once and the write runs in a coroutine, so the StateFlows update only
     * after the preference emits the new value.
     */
    fun setSensitivity(value: Float) { viewModelScope.launch { prefs.setSensitivity(value) } }
    fun setHighAccuracy(value: Boolean) { viewModelScope.launch { prefs.setHighAccuracy(value) } }

    fun setUploadEnabled(value: Boolean) {
        viewModelScope.launch {
            prefs.setUploadEnabled(value)
            if (!value) UploadScheduler.cancelPeriodic(context)
            else {
                // wifiOnly is read from preferences here rather than from the wifiOnly StateFlow,
                // which may still hold its default if nothing collects it.
                UploadScheduler.schedulePeriodic(context, prefs.wifiOnly.first())
                UploadScheduler.uploadNow(context, prefs.wifiOnly.first())
            }
        }
    }

    fun setWifiOnly(value: Boolean) {
        viewModelScope.launch {
            prefs.setWifiOnly(value)
            // Reschedule only when uploads are on, so the new network constraint applies
            if (prefs.uploadEnabled.first()) UploadScheduler.schedulePeriodic(context, value)
        }
    }

    fun setVeiculo(value: String) { viewModelScope.launch { prefs.setVeiculo(value) } }
    fun setCameraAuto(value: Boolean) { viewModelScope.launch { prefs.setCameraAuto(value) } }
}
