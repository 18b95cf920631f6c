/*
 * Keeps impact events as JSON lines in the app's files directory: enfileirar appends at the tail,
 * pendentes reads a batch from the head and descartar later drops that many lines. Every method
 * holds the object's lock around its file access.
 */
package br.com.cyrivio.sync

import android.content.Context
import java.io.File

/**
 * Fila local de eventos de impacto, gravada em JSON Lines.
 *
 * Cada evento contém posição, instante, pico de aceleração (m/s²) e velocidade.
 */
object ImpactQueue {
    private const val ARQUIVO = "impactos_pendentes.jsonl"
    private const val MAX_LINHAS = 5000

    private fun arquivo(context: Context): File = File(context.filesDir, ARQUIVO)

    @Synchronized
    fun enfileirar(context: Context, i: ImpactoPendente) {
        val f = arquivo(context)
        // Values are inserted as Kotlin prints them, without a JSON encoder.
        val linha = "{\"ts\":${i.ts},\"lat\":${i.lat},\"lon\":${i.lon},\"picoMs2\":${i.picoMs2},\"speedMs\":${i.speedMs}}"

        f.appendText(linha + "\n")

        // Compactação: se passar de ~2 MB, mantém só as últimas MAX_LINHAS.
        if (f.length() > 2_000_000) {
            // The oldest lines are dropped first, and the 5000 lines kept may include blank ones.
            val linhas = f.readLines().takeLast(MAX_LINHAS)
            f.writeText(linhas.joinToString(separator = "\n", postfix = "\n"))
        }
    }

    @Synchronized
    fun pendentes(context: Context, limite: Int = 500): List<String> {
        val f = arquivo(context)
        if (!f.exists()) return emptyList()
        return f.readLines().filter { it.isNotBlank() }.take(limite)
    }

    @Synchronized
    fun descartar(context: Context, quantas: Int) {
        val f = arquivo(context)
        if (!f.exists()) return
        val linhas = f.readLines().filter { it.isNotBlank() }
        // Dropping 500 from 700 non-blank lines leaves the newest 200.
        val restantes = linhas.drop(quantas)
        if (restantes.isEmpty()) {
            // Once the file is deleted, later reads return empty.
            f.delete()
        } else {
            f.writeText(restantes.joinToString(separator = "\n", postfix = "\n"))
        }
    }

    @Synchronized
    fun quantidade(context: Context): Int {
        val f = arquivo(context)
        return if (f.exists()) f.readLines().count { it.isNotBlank() } else 0
    }
}
