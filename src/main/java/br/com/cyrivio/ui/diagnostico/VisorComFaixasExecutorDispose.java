package br.com.cyrivio.ui.diagnostico;

import androidx.compose.runtime.DisposableEffectResult;
import java.util.concurrent.ExecutorService;

/** Encerra o executor da análise de imagem quando o visor sai da composição. */
public final class VisorComFaixasExecutorDispose implements DisposableEffectResult {
    final ExecutorService executor;

    public VisorComFaixasExecutorDispose(ExecutorService executorService) {
        this.executor = executorService;
    }

    @Override // androidx.compose.runtime.DisposableEffectResult
    public void dispose() {
        // shutdown refuses new analysis tasks but lets queued or running ones finish, and returns
        // without waiting for them.
        this.executor.shutdown();
    }
}
