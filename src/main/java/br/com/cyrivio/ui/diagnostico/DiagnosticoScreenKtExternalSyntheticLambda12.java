package br.com.cyrivio.ui.diagnostico;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.compose.foundation.layout.BoxScope;
import androidx.compose.runtime.MutableState;
import br.com.cyrivio.camera.BuracoVisualDetector;
import br.com.cyrivio.camera.TexturaVisualDetector;

/** Encaminha cada quadro da câmera para a análise visual do visor. */
public final class DiagnosticoScreenKtExternalSyntheticLambda12 implements ImageAnalysis.Analyzer {
    public final BoxScope boxScope;
    public final BuracoVisualDetector buracoVisualDetector;
    public final TexturaVisualDetector texturaVisualDetector;
    public final MutableState mutableState;
    public final MutableState mutableState2;
    public final MutableState mutableState3;

    /**
     * The three MutableState fields share one type, so only their position tells them apart. The
     * constructor and analyze keep the same order.
     */
    public DiagnosticoScreenKtExternalSyntheticLambda12(BoxScope boxScope, BuracoVisualDetector buracoVisualDetector, TexturaVisualDetector texturaVisualDetector, MutableState mutableState, MutableState mutableState2, MutableState mutableState3) {
        this.boxScope = boxScope;
        this.buracoVisualDetector = buracoVisualDetector;
        this.texturaVisualDetector = texturaVisualDetector;
        this.mutableState = mutableState;
        this.mutableState2 = mutableState2;
        this.mutableState3 = mutableState3;
    }

    @Override // androidx.camera.core.ImageAnalysis.Analyzer
    public final void analyze(ImageProxy imageProxy) {
        // Runs once per frame. This class never closes the ImageProxy, so analisarQuadro owns it
        // and must close it, or CameraX delivers no further frames.
        DiagnosticoScreenKt.analisarQuadro(this.boxScope, this.buracoVisualDetector, this.texturaVisualDetector, this.mutableState, this.mutableState2, this.mutableState3, imageProxy);
    }
}
