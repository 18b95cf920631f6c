/*
 * Runs MeasurementService through Robolectric's ServiceController. antes() registers a shadow
 * accelerometer, gives FusedLocationStandIn a fixed fix, resets the shared state, creates the
 * service and writes default preferences. Tests then send ACTION_START and push accelerometer
 * events with amostra(), while passos() advances the main looper clock in 100 ms steps. Results
 * appear on background threads, so tests wait for them with esperarValor(): stored readings,
 * queued impact and pavement lines, queued photos and counters in MeasurementService.state. That
 * state is shared across tests, so it is reset before each service is built.
 */
package br.com.cyrivio.service

import android.Manifest
import android.app.Application
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import br.com.cyrivio.StandIns
import br.com.cyrivio.domain.model.ComfortLevel
import br.com.cyrivio.stubs.CameraStandIn
import br.com.cyrivio.stubs.FusedLocationStandIn
import br.com.cyrivio.sync.ImpactQueue
import br.com.cyrivio.sync.PavimentoQueue
import br.com.cyrivio.sync.PhotoQueue
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper

/**
 * MeasurementService started with its START action as the
 * screens start it, with Robolectric's accelerometer, the GPS and camera stand-ins and the app's
 * preferences.
 */
@RunWith(RobolectricTestRunner::class)
class MeasurementServiceTest {
    @get:Rule val standIns = StandIns()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val sensores = app.getSystemService(SensorManager::class.java)
    /**
     * One accelerometer for the whole test; events built for it reach every listener registered on
     * the shadow SensorManager.
     */
    private val acelerometro = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build()
    private lateinit var controle: ServiceController<MeasurementService>
    private val servico get() = controle.get()

    @Before
    fun antes() {
        // Before the service exists: SensorDataCollector looks the accelerometer up when created.
        shadowOf(sensores).addSensor(acelerometro)
        FusedLocationStandIn.track = FusedLocationStandIn.parse("$LAT,$LON,$VEL")
        // The state outlives earlier tests, so isRunning is set back to false first.
        MeasurementService.state.setRunning(false)
        // Only created, not started: each test sets its preferences first and then calls
        // startCommand.
        controle = Robolectric.buildService(MeasurementService::class.java, comando(MeasurementService.ACTION_START)).create()
        // The DataStore outlives a test in this JVM: each test starts from the default options.
        runBlocking {
            // Written after create() because prefs is reached through the service.
            with(servico.prefs) { setVeiculo("auto"); setCameraAuto(false); setCameraTempoReal(false); setUploadEnabled(false) }
        }
    }

    @Test
    fun confortoGravaAsJanelasEStopDesligaEPedeEnvio() {
        runBlocking { servico.prefs.setUploadEnabled(true) }
        // startCommand redelivers the intent given to buildService, which is ACTION_START.
        controle.startCommand(0, 1)
        // 50 Hz, the vertical axis shaking ±3 m/s² about gravity: one 2 s window.
        var k = 0
        // 20 steps of 5 events give 100 samples over 2 s of looper time, alternating between 12.81
        // and 6.81.
        passos(20) { repeat(5) { amostra(9.81f + if (k++ % 2 == 0) 3f else -3f) } }
        val leitura = esperarValor { runBlocking { servico.repository.getAllReadings().first() }.firstOrNull() }
        assertEquals(LAT, leitura.latitude, 1e-9)
        assertEquals(LON, leitura.longitude, 1e-9)
        assertEquals(VEL.toFloat(), leitura.speedMs)
        assertEquals(100, leitura.sampleCount)
        // About the ±3 m/s² shake (the gravity filter keeps 8/9 of it, plus the start-up transient).
        assertEquals(3f, leitura.verticalRms, 0.5f)
        // x and y are always 0, so there is no horizontal energy.
        assertEquals(0f, leitura.horizontalRms)
        assertNotEquals(ComfortLevel.COMFORTABLE, leitura.comfortLevel)
        // The live screen shows the same reading.
        esperar { MeasurementService.state.lastReading.value == leitura.copy(id = 0) }

        // Taken before STOP, so only work enqueued by stopping shows up in the difference.
        val envios = pedidosDeEnvio()
        // Called directly on the service with start id 2, rather than through the controller.
        servico.onStartCommand(comando(MeasurementService.ACTION_STOP), 0, 2)
        assertFalse(MeasurementService.state.isRunning.value)
        assertFalse(shadowOf(sensores).hasListener(servico.sensorCollector))
        assertNull(servico.locationProvider.currentLocation)
        assertTrue(shadowOf(servico).isStoppedBySelf)
        // Upload is on: a new one-shot upload is asked for.
        esperar { (pedidosDeEnvio() - envios).isNotEmpty() }
    }

    @Test
    fun semFixOCicloEDescartadoEAJanelaSeguinteTemSo2s() {
        // No GPS for the first 2.5 s: the first window is dropped, the next holds its own 100 samples.
        FusedLocationStandIn.track = emptyList()
        controle.startCommand(0, 1)
        var k = 0
        passos(40) {
            // k counts samples. At 5 samples per 100 ms step, 125 samples is 2.5 s, which is when
            // the fix appears.
            if (k == 125) FusedLocationStandIn.track = FusedLocationStandIn.parse("$LAT,$LON,$VEL")
            repeat(5) { amostra(9.81f + if (k++ % 2 == 0) 3f else -3f) }
        }
        val leitura = esperarValor { runBlocking { servico.repository.getAllReadings().first() }.firstOrNull() }
        // Exactly 100 shows that the samples taken without a fix were not carried into this
        // window.
        assertEquals(100, leitura.sampleCount)
    }

    @Test
    fun motoEnfileiraOImpactoENaoGravaLeituras() {
        runBlocking { servico.prefs.setVeiculo("moto") }
        controle.startCommand(0, 1)
        // Samples are sent only once the collector has its impact callback set.
        esperar { servico.sensorCollector.onImpacto != null }
        val contadas = MeasurementService.state.readingCount.value
        // 4 s of a smooth ride (the detector's warm-up and a full window), then a pothole hit.
        passos(40) { repeat(5) { amostra(9.81f) } }
        // One spike 12 m/s² above gravity, sent with no looper step after it.
        amostra(9.81f + 12f)
        val impacto = json(ImpactQueue.pendentes(app).single())
        assertEquals(LAT, impacto["lat"].asDouble, 1e-9)
        assertEquals(LON, impacto["lon"].asDouble, 1e-9)
        assertEquals(VEL, impacto["speedMs"].asDouble, 1e-6)
        // The gravity filter leaves 0.8 of a step as linear acceleration.
        assertEquals(0.8 * 12, impacto["picoMs2"].asDouble, 0.2)
        // The count still rises in moto mode even though the repository stays empty.
        assertTrue(MeasurementService.state.readingCount.value > contadas)
        assertEquals(0, runBlocking { servico.repository.countAll() })
    }

    @Test
    fun cameraAutoEnfileiraOPavimentoEAFotoDoPico() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        CameraStandIn.frames = listOf(quadro("pista.png"))
        runBlocking { servico.prefs.setCameraAuto(true) }
        controle.startCommand(0, 1)
        esperar { MeasurementService.state.cameraAtiva.value }

        val pavimento = json(esperarValor { PavimentoQueue.pendentes(app).firstOrNull() })
        assertEquals("asfalto", pavimento["classe"].asString)
        // The same ratio the classifier gives for pista.png in DetectoresTest.
        assertEquals(112.0 / 108.0, pavimento["razaoRB"].asDouble, 0.001)
        assertEquals(LAT, pavimento["lat"].asDouble, 1e-9)
        assertEquals(VEL, pavimento["speedMs"].asDouble, 1e-6)

        val fotos = MeasurementService.state.fotosAutomaticas.value
        passos(20) { repeat(5) { amostra(9.81f) } }
        amostra(9.81f + 12f)
        // Counted once queued, so the listing below finds the photo whole.
        esperar { MeasurementService.state.fotosAutomaticas.value == fotos + 1 }
        val foto = PhotoQueue.listPending(app).single()
        assertEquals(LAT, foto.meta.lat, 1e-9)
        assertEquals(LON, foto.meta.lon, 1e-9)
        assertEquals("impacto", foto.meta.origemOuPadrao)
        assertNull(foto.meta.codigo)
        assertTrue(foto.jpg.length() > 0)
    }

    @Test
    fun tempoRealConfirmaOBuracoEEnfileiraAFotoComCodigo() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        CameraStandIn.frames = listOf(quadro("buraco.png"))
        val anterior = runBlocking {
            servico.prefs.setCameraTempoReal(true)
            // Taking a code advances the counter, so the service's code is one past it. If this
            // returns Buraco_00000000041, the photo should carry Buraco_00000000042.
            servico.prefs.proximoCodigoOcorrencia("Buraco").substringAfter('_').toInt()
        }
        controle.startCommand(0, 1)
        // No spike is sent: this photo comes from the frame alone.
        esperar { MeasurementService.state.fotosVisuais.value == 1 }
        val foto = PhotoQueue.listPending(app).single()
        assertEquals("Buraco_%011d".format(anterior + 1), foto.meta.codigo)
        assertEquals("visual", foto.meta.origem)
        assertEquals(LAT, foto.meta.lat, 1e-9)
        assertEquals(LON, foto.meta.lon, 1e-9)
    }

    /**
     * The ids of all work under the unique name upload_oneshot, so a set difference finds newly
     * enqueued work.
     */
    private fun pedidosDeEnvio() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("upload_oneshot").get().map { it.id }.toSet()

    private fun comando(acao: String) = Intent(app, MeasurementService::class.java).setAction(acao)

    private fun amostra(z: Float) = shadowOf(sensores).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(acelerometro, floatArrayOf(0f, 0f, z)).build()
    )

    /**
     * The frames resource directory is on the file system during tests, so toURI gives a readable
     * File.
     */
    private fun quadro(nome: String) = File(javaClass.getResource("/frames/$nome")!!.toURI())

    private fun json(linha: String): JsonObject = JsonParser.parseString(linha).asJsonObject

    /** [n] steps of 100 ms of the main looper's clock (a GPS fix every 10), [aCada] before each. */
    private fun passos(n: Int, aCada: () -> Unit) = repeat(n) {
        aCada()
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // The short sleep gives the IO and camera threads time to run between steps.
        Thread.sleep(5)
    }

    private fun esperar(pronto: () -> Boolean) = esperarValor { pronto().takeIf { it } }

    /** Steps the main looper (fixes keep coming) while the IO and camera threads work, until [valor] has one. */
    private fun <T : Any> esperarValor(valor: () -> T?): T {
        // The timeout uses wall-clock time, not looper time, because the awaited work runs on
        // other threads.
        val fim = System.currentTimeMillis() + 30_000
        while (true) {
            valor()?.let { return it }
            check(System.currentTimeMillis() < fim) { "tempo esgotado" }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    private companion object {
        /**
         * The fix that every test's location feed reports, given as lat, lon and speed in m/s.
         */
        const val LAT = -23.5503
        const val LON = -46.6339
        const val VEL = 10.0
    }
}
