/*
 * Drives MotoristaService and FrotaService directly, building each with Robolectric and calling
 * onStartCommand with the same intent its screen would send after doing the screen's server calls
 * itself. Positions come from FusedLocationStandIn and are read back from standIns.server. The
 * main looper's clock is stepped by hand while the HTTP calls finish on other threads. The checks
 * cover the timing between sends and what state, preferences and location updates are left after
 * the server refuses a send.
 */
package br.com.cyrivio.service

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import br.com.cyrivio.StandIns
import br.com.cyrivio.stubs.FusedLocationStandIn
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The service side of Motorista (MotoristaService) and Frota (FrotaService): started as their screens start
 * them, sending the stand-in GPS's positions to the stand-in server, and their stop branches when
 * the centre ends the trip (409) or unlinks the device (404).
 */
@RunWith(RobolectricTestRunner::class)
class PosicaoServicesTest {
    /**
     * Gives each test the server whose recorded posicoesOnibus and posicoesFrota lists the
     * assertions read.
     */
    @get:Rule val standIns = StandIns()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun antes() {
        // The third field reaches the server as speedMs, so the bus check expects 7f alongside LAT
        // and LON; both services read this same single point.
        FusedLocationStandIn.track = FusedLocationStandIn.parse("$LAT,$LON,7")
    }

    @Test
    fun motoristaEnviaACada15sEParaQuandoACentralEncerraAViagem() {
        // create() runs onCreate only, which gives s its prefs and api before anything is started.
        val s = Robolectric.buildService(MotoristaService::class.java).create().get()
        // What the driver screen does: start the trip at the server, save the line, start the service.
        val (id, linha) = runBlocking {
            // The trip is opened with this device's id, so the position and the end-of-trip call
            // below refer to the same device.
            val id = s.prefs.deviceId()
            val linha = s.api.iniciarViagem(id, "OP1234", "")
            s.prefs.setOnibusLinha(linha)
            id to linha
        }
        // The command is called directly with flags 0 and startId 1 rather than going through
        // startService.
        s.onStartCommand(
            Intent(app, MotoristaService::class.java).setAction(MotoristaService.ACTION_START)
                .putExtra(MotoristaService.EXTRA_LINHA, linha),
            0, 1,
        )

        esperar { standIns.server.posicoesOnibus.size == 1 }
        val p = standIns.server.posicoesOnibus.single()
        assertEquals(listOf(id, LAT, LON, 7f), listOf(p.deviceId, p.lat, p.lon, p.speedMs))
        // The service's counter is waited on separately because it is updated after the server has
        // already recorded the send.
        esperar { MotoristaService.state.posicoes.value == 1 }
        // The next one 15 s later, none before.
        repeat(140) { avancar(100) }
        // 140 steps of 100 ms is 14 000 ms of looper time, still short of the 15 s interval, so
        // the count must not have moved.
        assertEquals(1, standIns.server.posicoesOnibus.size)
        esperar { standIns.server.posicoesOnibus.size == 2 }

        // From here the server answers the next send with 409, which the service treats as the end
        // of the trip.
        assertTrue(standIns.server.encerrarViagemPelaCentral(id))
        esperar { !MotoristaService.state.running.value }
        // Still 2 means the refused send was not recorded and nothing was sent after the stop.
        assertEquals(2, standIns.server.posicoesOnibus.size)
        assertEquals("A central encerrou esta viagem.", MotoristaService.state.mensagem.value)
        assertEquals("", runBlocking { s.prefs.onibusLinha.first() })
        // A null currentLocation shows that location updates were released on stop.
        assertNull(s.locationProvider.currentLocation)
        assertTrue(shadowOf(s).isStoppedBySelf)
    }

    @Test
    fun frotaEnviaPosicoesEDesvinculaNo404() {
        val s = Robolectric.buildService(FrotaService::class.java).create().get()
        // What the fleet screen does: log in, start the mapping at the server, save it, start the service.
        val (id, registro) = runBlocking {
            // The login token is needed only to open the mapping; the service itself gets tipo,
            // prefixo and rotulo through the intent extras.
            val token = s.api.appLogin("bruno.costa@prefeitura.example", "viatura77").token
            val id = s.prefs.deviceId()
            val r = s.api.appIniciarMapeamento(token, "viatura", id)
            s.prefs.setFrota(r.tipo, r.prefixo, r.rotulo, "")
            id to r
        }
        // The same intent is sent twice below, so the second start carries identical extras.
        val inicio = Intent(app, FrotaService::class.java).setAction(FrotaService.ACTION_START)
            .putExtra(FrotaService.EXTRA_TIPO, registro.tipo)
            .putExtra(FrotaService.EXTRA_PREFIXO, registro.prefixo)
            .putExtra(FrotaService.EXTRA_ROTULO, registro.rotulo)
        s.onStartCommand(inicio, 0, 1)

        esperar { FrotaService.state.posicoes.value == 1 }
        val p = standIns.server.posicoesFrota.single()
        assertEquals(listOf(id, LAT, LON), listOf(p.deviceId, p.lat, p.lon))
        assertEquals(registro.prefixo, FrotaService.state.prefixo.value)

        // A second start replaces the send loop: one position now, the next 15 s later, not two.
        s.onStartCommand(inicio, 0, 2)
        // The second start sends right away, giving 2 without any extra clock steps.
        esperar { standIns.server.posicoesFrota.size == 2 }
        // 160 × 100 ms = 16 s of looper time, past one 15 s interval, so exactly one more send is
        // due.
        repeat(160) { avancar(100) }
        esperar { standIns.server.posicoesFrota.size >= 3 }
        // Real time for a leftover send loop's HTTP call to land; a duplicate loop would show up
        // here as a fourth position.
        Thread.sleep(300)
        assertEquals(3, standIns.server.posicoesFrota.size)

        // From here the server answers with 404, which the service handles by unlinking the device
        // and stopping.
        assertTrue(standIns.server.desvincularAparelho(id))
        esperar { !FrotaService.state.running.value }
        assertEquals(3, standIns.server.posicoesFrota.size)
        assertEquals("Este aparelho não está mais vinculado. Registre de novo.", FrotaService.state.mensagem.value)
        assertEquals("", runBlocking { s.prefs.frotaTipo.first() })
        assertNull(s.locationProvider.currentLocation)
        assertTrue(shadowOf(s).isStoppedBySelf)
    }

    /** [ms] of the main looper's clock (the GPS gives a fix every second of it). */
    private fun avancar(ms: Long) {
        // idleMainLooper moves the looper clock forward and runs the tasks that fall due; the
        // short sleep lets the HTTP threads make progress.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
    }

    /** Steps the clock while the HTTP calls run on their threads, until [pronto]. */
    private fun esperar(pronto: () -> Boolean) {
        // The 30 s deadline is in wall time, and each pass moves the looper clock 100 ms for about
        // 20 ms of real time.
        val fim = System.currentTimeMillis() + 30_000
        while (!pronto()) {
            // Throws IllegalStateException with "tempo esgotado" once the deadline has passed.
            check(System.currentTimeMillis() < fim) { "tempo esgotado" }
            avancar(100)
            Thread.sleep(15)
        }
    }

    private companion object {
        const val LAT = -23.5503
        const val LON = -46.6339
    }
}
