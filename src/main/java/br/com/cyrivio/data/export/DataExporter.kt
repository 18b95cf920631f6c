/*
 * Writes comfort readings to a file under the app cache, either as CSV or as JSON, and returns the
 * File for the caller to share. Both formats go through gravar, which does the disk work on the IO
 * dispatcher.
 */
package br.com.cyrivio.data.export

import android.content.Context
import br.com.cyrivio.domain.model.ComfortReading
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Grava as leituras em cacheDir/exports/ (pasta compartilhada pelo FileProvider) e devolve o
 * arquivo. Cada exportação sobrescreve a anterior do mesmo formato.
 */
class DataExporter @Inject constructor(@ApplicationContext private val context: Context) {

    /**
     * The header comes first, then one line per reading in the same column order, with the level
     * written as its enum name. An empty list yields a file holding only the header.
     */
    suspend fun exportToCsv(readings: List<ComfortReading>): File = gravar("leituras.csv", buildString {
        appendLine("id,timestamp,latitude,longitude,speedMs,score,confidence,comfortLevel,verticalRms,horizontalRms,sampleCount")
        readings.forEach {
            appendLine("${it.id},${it.timestamp},${it.latitude},${it.longitude},${it.speedMs},${it.score}," +
                "${it.confidence},${it.comfortLevel.name},${it.verticalRms},${it.horizontalRms},${it.sampleCount}")
        }
    })

    suspend fun exportToJson(readings: List<ComfortReading>): File = gravar("leituras.json", Gson().toJson(readings))

    /**
     * withContext moves both the folder creation and the write off the caller's thread. mkdirs has
     * no effect when the folder already exists.
     */
    private suspend fun gravar(nome: String, conteudo: String): File = withContext(Dispatchers.IO) {
        File(File(context.cacheDir, "exports").apply { mkdirs() }, nome).apply { writeText(conteudo) }
    }
}
