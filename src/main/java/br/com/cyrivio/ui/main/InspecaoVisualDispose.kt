package br.com.cyrivio.ui.main

import androidx.compose.runtime.DisposableEffectResult

// Ao sair da tela, solta o preview ao vivo da câmera
class InspecaoVisualDispose(private val viewModel: MainViewModel) : DisposableEffectResult {

    /**
     * Null detaches the preview surface, so the camera stops drawing into a view that is gone.
     */
    override fun dispose() {
        viewModel.anexarPreview(null)
    }
}
