package br.com.cyrivio.diagnostico

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Log de diagnóstico *in-app* da pipeline visual.
 *
 * Duas saídas ao mesmo tempo:
 *  - [Log.i] no `logcat` (tag `PipelineVisual`);
 *  - linhas em memória (`linhasRecentes`) + arquivo em disco — útil para ler na
 *    própria interface, sem precisar de PC/ADB.
 */
object DiagnosticoLog {

    private const val TAG = "PipelineVisual"
    private const val MAX_LINHAS_MEMORIA = 500

    private val formato = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())

    private val linhas = CopyOnWriteArrayList<String>()

    @Volatile
    private var arquivo: File? = null

    fun iniciar(context: Context) {
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        arquivo = File(dir, "diagnostico_pipeline.log")
    }

    fun registrar(etapa: String, detalhe: String = "") {
        // SimpleDateFormat is not thread-safe, and lines come from several threads.
        val linha = "${synchronized(formato) { formato.format(Date()) }} [$etapa] $detalhe"
        Log.i(TAG, linha)
        linhas += linha
        // Oldest lines go first. A loop rather than one removal, because other threads may append
        // in between and push the size past the cap by more than one.
        while (linhas.size > MAX_LINHAS_MEMORIA) {
            linhas.removeAt(0)
        }
        // Disk errors are swallowed, so the line still reaches logcat and memory. Nothing is
        // written to disk until iniciar sets the file.
        arquivo?.let { runCatching { it.appendText(linha + "\n") } }
    }

    /**
     * Returns a copy, so callers cannot change the buffer.
     */
    fun linhasRecentes(): List<String> = linhas.toList()

    fun arquivoLog(): File? = arquivo

    fun limpar() {
        linhas.clear()
        // Empties the file instead of deleting it, so later appends keep the same path.
        arquivo?.let { runCatching { it.writeText("") } }
    }
}
