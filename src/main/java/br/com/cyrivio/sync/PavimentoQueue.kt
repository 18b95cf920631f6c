package br.com.cyrivio.sync

import android.content.Context
import java.io.File

/**
 * Fila local de pontos de pavimento classificados, gravada em JSON Lines.
 *
 * Cada ponto tem lat/lon, timestamp, classe, razão RB, brilho e velocidade.
 */
object PavimentoQueue {
    private const val ARQUIVO = "pavimento_pendente.jsonl"
    private const val MAX_LINHAS = 10_000

    private fun arquivo(context: Context): File = File(context.filesDir, ARQUIVO)

    @Synchronized
    fun enfileirar(context: Context, p: PavimentoPendente) {
        val f = arquivo(context)
        // classe is the only quoted field; the rest are written as bare numbers, one object per
        // line.
        val linha = "{\"ts\":${p.ts},\"lat\":${p.lat},\"lon\":${p.lon},\"classe\":\"${p.classe}\",\"razaoRB\":${p.razaoRB},\"brilho\":${p.brilho},\"speedMs\":${p.speedMs}}"
        f.appendText(linha + "\n")

        // Compactação: se passar de ~3 MB, mantém só as últimas MAX_LINHAS.
        if (f.length() > 3_000_000) {
            // Triggered past 3,000,000 bytes; keeps the newest 10,000 lines, discarding the oldest
            // points.
            val linhas = f.readLines().takeLast(MAX_LINHAS)
            f.writeText(linhas.joinToString(separator = "\n", postfix = "\n"))
        }
    }

    @Synchronized
    fun pendentes(context: Context, limite: Int = 1000): List<String> {
        val f = arquivo(context)
        if (!f.exists()) return emptyList()
        // Oldest first, capped at limite; descartar drops from the same front.
        return f.readLines().filter { it.isNotBlank() }.take(limite)
    }

    @Synchronized
    fun descartar(context: Context, quantas: Int) {
        val f = arquivo(context)
        if (!f.exists()) return
        val restantes = f.readLines().filter { it.isNotBlank() }.drop(quantas)
        if (restantes.isEmpty()) f.delete()
        else f.writeText(restantes.joinToString(separator = "\n", postfix = "\n"))
    }
}
