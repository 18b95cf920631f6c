/*
 * Runs the upload worker end to end after seeding comfort readings in Room, the impact, pavement
 * and photo queues, and the app preferences. UploadScheduler.uploadNow enqueues the work, and
 * aguardar pumps the main looper and polls WorkManager by the worker's tag until the work reaches
 * the wanted state. The assertions then read what standIns.server recorded and what was left
 * behind locally. Preferences are set in setUp and reset in tearDown because they outlive each
 * test.
 */
package br.com.cyrivio.sync

import android.os.Looper
import androidx.room.Room
import androidx.work.WorkInfo
import androidx.work.WorkManager
import br.com.cyrivio.CyriVioApp
import br.com.cyrivio.StandIns
import br.com.cyrivio.data.local.AppDatabase
import br.com.cyrivio.data.local.entity.ComfortReadingEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The upload worker run as the app runs it (UploadScheduler, WorkManager, CyriVioApp's HiltWorkerFactory). */
@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    @get:Rule val standIns = StandIns()
    /**
     * Cast to CyriVioApp for its prefs, the same preferences the worker reads.
     */
    private val app = RuntimeEnvironment.getApplication() as CyriVioApp
    private lateinit var db: AppDatabase
    /**
     * One fixed "now" so that the inserted timestamps and the expected tsEnd share the same base.
     */
    private val agora = System.currentTimeMillis()

    @Before
    fun setUp() {
        // Opened under the app's own database file name, so rows inserted here are the ones the
        // upload run reads and later marks or purges.
        db = Room.databaseBuilder(app, AppDatabase::class.java, "cyrivio.db").build()
        // "moto" is the vehicle every impact and reading batch is later expected to carry.
        runBlocking { app.prefs.setUploadEnabled(true); app.prefs.setVeiculo("moto") }
    }

    @After
    fun tearDown() {
        // get() blocks until cancellation is applied, so a retry left queued by the rejected-photo
        // test cannot run into the next test.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        runBlocking { app.prefs.setUploadEnabled(false); app.prefs.setVeiculo("auto") }
        db.close()
    }

    @Test
    fun sendsSegmentsImpactsPavementAndPhotoThenMarksAndEmpties() {
        val dao = db.comfortReadingDao()
        runBlocking {
            // One trip 200 days old, then a trip of 5 comfortable readings followed by 5 uncomfortable ones.
            dao.insert(leitura(agora - 200L * 86_400_000, -23.60, 80, "COMFORTABLE"))
            for (i in 0 until 10) {
                // Timestamps run from 60 s to 42 s ago in 2 s steps and latitude rises by 0.0001
                // each; i = 0..4 score 82 and i = 5..9 score 30.
                dao.insert(leitura(agora - 60_000 + i * 2_000L, -23.55 + i * 0.0001, if (i < 5) 82 else 30,
                    if (i < 5) "COMFORTABLE" else "UNCOMFORTABLE"))
            }
        }
        // 14.5f is the peak the server is expected to report back as picoMs2.
        ImpactQueue.enfileirar(app, ImpactoPendente(agora, -23.55, -46.63, 14.5f, 8f))
        // Enqueued terra first and asfalto second, the order the server is expected to record them
        // in.
        PavimentoQueue.enfileirar(app, PavimentoPendente(agora, -23.55, -46.63, "terra", 1.4f, 0.3f, 7f))
        PavimentoQueue.enfileirar(app, PavimentoPendente(agora + 1, -23.5501, -46.63, "asfalto", 1.0f, 0.5f, 7f))
        // Accepted by the server as a photo and compared byte for byte with what it stored.
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())
        PhotoQueue.enqueue(app, jpeg, PendingPhotoMeta(-23.5502, -46.6301, agora, "visual", "Buraco_00000000001"))

        UploadScheduler.uploadNow(app, wifiOnly = false)
        // aguardar returns the WorkInfo once its state is finished, and only SUCCEEDED passes.
        assertEquals(WorkInfo.State.SUCCEEDED, aguardar { it.state.isFinished }.state)

        val server = standIns.server
        // The old trip and the two blocks of the new one, each with its readings and confidence-weighted score.
        assertEquals(setOf(80 to 1, 82 to 5, 30 to 5), server.segmentos.map { it.score to it.readings }.toSet())
        val bom = server.segmentos.first { it.score == 82 }
        // The first point is reading i = 0: latitude -23.55 and the fixed longitude -46.63.
        assertEquals(listOf(-23.55, -46.63), bom.points!!.first())
        // The comfortable block ends at i = 4, so tsEnd is agora − 60 000 + 4 × 2 000.
        assertEquals(agora - 60_000 + 8_000, bom.tsEnd)
        // With segments accepted, no raw readings are expected to be posted.
        assertTrue(server.leituras.isEmpty())
        assertEquals(listOf(14.5f), server.impactos.map { it.picoMs2 })
        assertEquals(listOf("terra", "asfalto"), server.pavimento.map { it.classe })
        assertTrue(server.envios.filter { it.impactos != null || it.leituras != null }.all { it.veiculo == "moto" })
        val foto = server.buracos.single()
        assertArrayEquals(jpeg, foto.jpeg)
        assertEquals(listOf("visual", "Buraco_00000000001"), listOf(foto.origem, foto.codigo))
        assertEquals(-23.5502, foto.lat, 0.0)

        // Sent rows are marked, the one past the 180-day retention is purged; the queues are empty.
        runBlocking {
            // 11 rows were inserted; 10 remain once the 200-day-old one is gone.
            assertEquals(10, dao.countAll())
            assertTrue(dao.getUnsynced(100).isEmpty())
        }
        assertEquals(0, ImpactQueue.quantidade(app))
        assertTrue(PavimentoQueue.pendentes(app).isEmpty())
        assertTrue(PhotoQueue.listPending(app).isEmpty())
    }

    @Test
    fun withoutSegmentsEndpointSendsReadingsAndRetriesOnRejectedPhoto() {
        // The server now refuses the segments call, so readings have to go through the plain
        // readings call instead.
        standIns.server.aceitaSegmentos = false
        val dao = db.comfortReadingDao()
        // Three MODERATE readings scored 50, 51 and 52, 2 s apart, expected at the server in that
        // order.
        runBlocking { for (i in 0 until 3) dao.insert(leitura(agora - 10_000 + i * 2_000L, -23.55, 50 + i, "MODERATE")) }
        // Plain text bytes with default metadata, which the server answers with 415.
        PhotoQueue.enqueue(app, "não é JPEG".toByteArray(), PendingPhotoMeta(-23.55, -46.63, agora))

        UploadScheduler.uploadNow(app, wifiOnly = false)
        // State ENQUEUED with one attempt counted means the first run asked for a retry and is
        // waiting for it.
        val info = aguardar { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 }

        assertEquals(1, info.runAttemptCount)
        assertTrue(standIns.server.segmentos.isEmpty())
        assertEquals(listOf(50, 51, 52), standIns.server.leituras.map { it.score })
        // The readings count as synced even though the run as a whole is retried.
        runBlocking { assertTrue(dao.getUnsynced(100).isEmpty()) }
        // The refused photo (HTTP 415) stays queued for the retry.
        assertEquals(1, PhotoQueue.listPending(app).size)
        assertTrue(standIns.server.buracos.isEmpty())
    }

    /**
     * All fields except timestamp, latitude, score and level are fixed, confidence 0.5 included.
     */
    private fun leitura(ts: Long, lat: Double, score: Int, nivel: String) = ComfortReadingEntity(
        timestamp = ts, latitude = lat, longitude = -46.63, speedMs = 10f, comfortScore = score,
        confidenceScore = 0.5f, comfortLevelName = nivel, verticalRms = 0.5f, horizontalRms = 0.2f, sampleCount = 100,
    )

    /** Runs the main looper (WorkManager's constraint callbacks) until the upload work matches [pronto]. */
    private fun aguardar(pronto: (WorkInfo) -> Boolean): WorkInfo {
        val wm = WorkManager.getInstance(app)
        // 400 rounds with a 50 ms sleep each give the work roughly 20 s of wall time.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            // singleOrNull yields null while no work, or more than one, carries the tag, so
            // polling simply goes on.
            wm.getWorkInfosByTag(UploadWorker::class.java.name).get().singleOrNull()?.takeIf(pronto)?.let { return it }
            Thread.sleep(50)
        }
        // The failure message lists every WorkInfo with the tag to show where the work stopped.
        error("upload work did not finish: ${wm.getWorkInfosByTag(UploadWorker::class.java.name).get()}")
    }
}
