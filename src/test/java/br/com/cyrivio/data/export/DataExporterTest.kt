/*
 * Builds a Room database named cyrivio.db holding two readings. It wires HistoryViewModel to that
 * database through ReadingRepositoryImpl and DataExporter, and keeps vm.readings collected on the
 * main dispatcher as the screen would. compartilhado() runs an export and waits for the chooser
 * intent handed to its callback. It then unwraps the inner send intent and reads the shared file
 * through the content resolver, returning the MIME type and the text. Work posted to the main
 * looper runs only when esperar() idles that looper, so every wait goes through it.
 */
package br.com.cyrivio.data.export

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.room.Room
import br.com.cyrivio.data.local.AppDatabase
import br.com.cyrivio.data.local.entity.ComfortReadingEntity
import br.com.cyrivio.data.repository.ReadingRepositoryImpl
import br.com.cyrivio.freshProcess
import br.com.cyrivio.ui.history.HistoryViewModel
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The data side of Histórico: its CSV and JSON exports of the stored readings, read back through the share intent. */
@RunWith(RobolectricTestRunner::class)
class DataExporterTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var db: AppDatabase
    private lateinit var vm: HistoryViewModel
    /**
     * Has the lifetime of the screen; it is cancelled in tearDown before db.close(), so the
     * collector stops first.
     */
    private val tela = CoroutineScope(Dispatchers.Main)

    @Before
    fun setUp() {
        // Called before the database is built, so FileProvider and WorkManager statics left by an
        // earlier test's app are gone.
        freshProcess()
        db = Room.databaseBuilder(app, AppDatabase::class.java, "cyrivio.db").build()
        runBlocking {
            db.comfortReadingDao().insert(entidade(1_700_000_000_000, -23.5501, 81, 0.9f, "COMFORTABLE"))
            db.comfortReadingDao().insert(entidade(1_700_000_002_000, -23.5502, 35, 0.6f, "UNCOMFORTABLE"))
        }
        vm = HistoryViewModel(app, ReadingRepositoryImpl(db.comfortReadingDao()), DataExporter(app))
        // The screen collects the readings while shown.
        tela.launch { vm.readings.collect {} }
        // Waits until both inserted rows reach the flow, so the exports see them.
        esperar { vm.readings.value.size == 2 }
    }

    @After
    fun tearDown() {
        tela.cancel()
        db.close()
    }

    @Test
    fun csvHasHeaderAndOneLinePerReadingNewestFirst() {
        val (tipo, texto) = compartilhado(vm::exportCsv)
        assertEquals("text/csv", tipo)
        val linhas = texto.trim().lines()
        assertEquals("id,timestamp,latitude,longitude,speedMs,score,confidence,comfortLevel,verticalRms,horizontalRms,sampleCount", linhas[0])
        val ids = vm.readings.value.map { it.id }
        // Room assigns the ids, so they are read from the view model. The first data line is the
        // reading 2000 ms later, which puts the newest first.
        assertEquals(listOf("${ids[0]},1700000002000,-23.5502,-46.63,12.5,35,0.6,UNCOMFORTABLE,0.7,0.3,95",
            "${ids[1]},1700000000000,-23.5501,-46.63,12.5,81,0.9,COMFORTABLE,0.7,0.3,95"), linhas.drop(1))
    }

    @Test
    fun jsonHoldsEveryStoredReading() {
        val (tipo, texto) = compartilhado(vm::exportJson)
        assertEquals("application/json", tipo)
        val arr = JsonParser.parseString(texto).asJsonArray.map { it.asJsonObject }
        // The order matches the CSV: newest timestamp first.
        assertEquals(listOf(1_700_000_002_000, 1_700_000_000_000), arr.map { it["timestamp"].asLong })
        assertEquals(listOf("UNCOMFORTABLE", "COMFORTABLE"), arr.map { it["comfortLevel"].asString })
        assertEquals(listOf(35, 81), arr.map { it["score"].asInt })
        assertEquals(-23.5501, arr[1]["latitude"].asDouble, 0.0)
    }

    private fun entidade(ts: Long, lat: Double, score: Int, conf: Float, nivel: String) = ComfortReadingEntity(
        timestamp = ts, latitude = lat, longitude = -46.63, speedMs = 12.5f, comfortScore = score, confidenceScore = conf,
        comfortLevelName = nivel, verticalRms = 0.7f, horizontalRms = 0.3f, sampleCount = 95,
    )

    /** Runs an export as the screen does and reads the shared file through its content URI. */
    private fun compartilhado(exportar: ((Intent) -> Unit) -> Unit): Pair<String?, String> {
        var chooser: Intent? = null
        // The callback may run later from a coroutine, so the result is polled rather than read at
        // once.
        exportar { chooser = it }
        esperar { chooser != null }
        @Suppress("DEPRECATION")
        val envio = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = envio.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        return envio.type to app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
    }

    private fun esperar(pronto: () -> Boolean) {
        // Up to 400 rounds with 25 ms sleeps, about 10 s, before the wait fails.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (pronto()) return
            Thread.sleep(25)
        }
        error("timed out")
    }
}
