package br.com.cyrivio.ui.main

/** Alternância do overlay: LIMPO → DEMO → DIAGNÓSTICO → LIMPO. */
private enum class ModoOverlay {
    LIMPO, DEMO, DIAGNOSTICO;
    /**
     * The when is exhaustive, so a new constant needs its own branch here.
     */
    fun proximo(): ModoOverlay = when (this) {
        LIMPO -> DEMO
        DEMO -> DIAGNOSTICO
        DIAGNOSTICO -> LIMPO
    }
}
