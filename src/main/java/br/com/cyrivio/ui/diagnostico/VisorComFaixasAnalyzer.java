/*
 * CameraX analyzer that keeps the detectors and UI state objects it was built with and hands each
 * frame, together with them, to analisarQuadro. It does no analysis itself and keeps no per-frame
 * state.
 */
package br.com.cyrivio.ui.diagnostico;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.compose.foundation.layout.BoxScope;
import androidx.compose.runtime.MutableState;
import br.com.cyrivio.camera.BuracoVisualDetector;
import br.com.cyrivio.camera.TexturaVisualDetector;

/** Encaminha cada quadro da câmera para a análise visual do visor. */
public final class VisorComFaixasAnalyzer implements ImageAnalysis.Analyzer {
    /**
     * All fields are set once in the constructor, so one analyzer always feeds the same detectors
     * and states. Sending frames to new state requires a new analyzer.
     */
    public final BoxScope boxScope;
    public final BuracoVisualDetector buracoVisualDetector;
    public final TexturaVisualDetector texturaVisualDetector;
    public final MutableState resolucao;
    public final MutableState diagBuraco;
    public final MutableState diagTextura;

    /**
     * The three MutableState fields share one type, so only their position tells them apart. The
     * constructor and analyze keep the same order.
     */
    public VisorComFaixasAnalyzer(BoxScope boxScope, BuracoVisualDetector buracoVisualDetector, TexturaVisualDetector texturaVisualDetector, MutableState resolucao, MutableState diagBuraco, MutableState diagTextura) {
        this.boxScope = boxScope;
        this.buracoVisualDetector = buracoVisualDetector;
        this.texturaVisualDetector = texturaVisualDetector;
        this.resolucao = resolucao;
        this.diagBuraco = diagBuraco;
        this.diagTextura = diagTextura;
    }

    /**
     * CameraX calls this on the executor given to setAnalyzer, so analisarQuadro runs on that
     * thread, one frame at a time.
     */
    @Override // androidx.camera.core.ImageAnalysis.Analyzer
    public final void analyze(ImageProxy imageProxy) {
        // Runs once per frame. This class never closes the ImageProxy, so analisarQuadro owns it
        // and must close it, or CameraX delivers no further frames.
        DiagnosticoScreenKt.analisarQuadro(this.boxScope, this.buracoVisualDetector, this.texturaVisualDetector, this.resolucao, this.diagBuraco, this.diagTextura, imageProxy);
    }
}
