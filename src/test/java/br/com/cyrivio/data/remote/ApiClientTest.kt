/*
 * Drives the real ApiClient over HTTP against the StubServer that StandIns starts, with one test
 * per area. The areas are bus trips, fleet login and mapping, fleet registration by phone, batch
 * uploads with route quality, pothole photos with Street View, and place search with routing. Each
 * test checks both the returned values and what the server recorded. Tests also make server-side
 * changes, such as ending trips, sessions or device links, to reach the 401, 403, 404, 409 and 415
 * branches. falha() runs a suspending call in runBlocking and asserts that it throws the given
 * type, IOException by default, and returns the throwable so its message can be checked.
 */
package br.com.cyrivio.data.remote

import br.com.cyrivio.StandIns
import br.com.cyrivio.data.local.entity.ComfortReadingEntity
import br.com.cyrivio.sync.SegmentBuilder
import java.io.IOException
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each public ApiClient call against the stand-in server, with the error branches the screens rely on. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @get:Rule val standIns = StandIns()
    /**
     * Created with the test instance, which happens before the rule's before() sets the host
     * properties.
     */
    private val api = ApiClient()
    /**
     * A getter, because the server exists only once the rule has run.
     */
    private val server get() = standIns.server

    private fun <T> falha(tipo: Class<out Throwable> = IOException::class.java, bloco: suspend () -> T): Throwable =
        assertThrows(tipo) { runBlocking { bloco() } }

    @Test
    fun motoristaTripPositionsEndedAndInvalidCode(): Unit = runBlocking {
        // The code goes trimmed and in capitals; the reply's line comes back as "codigo · nome".
        assertEquals("101 · Centro – Rodoviária", api.iniciarViagem("bus-1", " op1234 ", " P-77 "))
        // The stored prefix is " P-77 " trimmed.
        assertEquals("P-77", server.viagens["bus-1"]!!.prefixo)
        assertTrue(api.enviarPosicaoOnibus("bus-1", -23.55, -46.63, 9.5f))
        // Exactly one position arrived, and 9.5f widens to exactly 9.5, so the comparison is
        // exact.
        assertEquals(listOf(-23.55, -46.63, 9.5), server.posicoesOnibus.map { listOf(it.lat, it.lon, it.speedMs!!.toDouble()) }.single())
        // The centre ends the trip: 409 gives false.
        server.encerrarViagemPelaCentral("bus-1")
        assertFalse(api.enviarPosicaoOnibus("bus-1", -23.56, -46.63, 9f))
        api.encerrarViagem("bus-1")
        // After the app's own end call, the server holds no trip.
        assertTrue(server.viagens.isEmpty())
        // 401: invalid operation code.
        assertEquals("Código de operação inválido", falha { api.iniciarViagem("bus-2", "XX0000", "") }.message)
    }

    @Test
    fun frotaLoginSessionMappingAndTheirErrors(): Unit = runBlocking {
        // Login succeeds with surrounding spaces and capitals in the e-mail.
        val s = api.appLogin("  Ana.Lima@prefeitura.example ", "mapa2024")
        assertTrue(s.token.isNotBlank())
        assertEquals(3, s.permissoes.size)
        // Refreshing with the token gives back an equal session.
        assertEquals(s, api.appEu(s.token))
        // Refused login shows the server's own detail text.
        assertEquals("E-mail ou senha incorretos.", falha { api.appLogin("ana.lima@prefeitura.example", "errada") }.message)

        val v = api.appIniciarMapeamento(s.token, "viatura", "cel-1")
        assertEquals(listOf("viatura", "VTR-031", "São Paulo"), listOf(v.tipo, v.prefixo, v.municipio))
        assertTrue(api.enviarPosicaoFrota("cel-1", -23.55, -46.63))
        assertEquals(1, server.posicoesFrota.size)
        // 404: the device was unlinked.
        server.desvincularAparelho("cel-1")
        assertFalse(api.enviarPosicaoFrota("cel-1", -23.55, -46.63))

        // A profile without the permission: 403 with the server's detail.
        val carla = api.appLogin("carla.mendes@prefeitura.example", "semacesso1")
        assertTrue(falha { api.appIniciarMapeamento(carla.token, "escolar", "cel-2") }.message!!.startsWith("Seu perfil não libera"))
        // 401: expired session on refresh and on mapping start.
        server.encerrarSessoes()
        // Both calls raise SessaoExpiradaException rather than a plain IOException, so callers can
        // tell an expired session apart.
        falha(SessaoExpiradaException::class.java) { api.appEu(s.token) }
        falha(SessaoExpiradaException::class.java) { api.appIniciarMapeamento(s.token, "viatura", "cel-1") }
    }

    @Test
    fun registrarFrotaByPhone(): Unit = runBlocking {
        // The phone number goes in formatted, with brackets, a space and a dash.
        val v = api.registrarFrota("(19) 95555-0107", "cel-3")
        assertEquals(listOf("VTR-107", "Campinas", "Viatura"), listOf(v.prefixo, v.municipio, v.rotulo))
        assertEquals("VTR-107", server.frota["cel-3"]!!.prefixo)
        assertEquals("Telefone não cadastrado pela secretaria", falha { api.registrarFrota("(11) 90000-0000", "cel-4") }.message)
    }

    @Test
    fun uploadsReturnAcceptedCountsAndRouteQualityReadsThemBack(): Unit = runBlocking {
        fun leitura(lat: Double, score: Int) = ComfortReadingEntity(
            timestamp = 1_700_000_000_000, latitude = lat, longitude = -46.63, speedMs = 8f, comfortScore = score,
            confidenceScore = 0.9f, comfortLevelName = "MODERATE", verticalRms = 0.4f, horizontalRms = 0.1f, sampleCount = 90,
        )
        // One item in each batch is out of range and refused by the server.
        assertEquals(2, api.uploadReadings("dev-1", listOf(leitura(-23.55, 40), leitura(-23.55, 60), leitura(95.0, 50))))
        val seg = SegmentBuilder.Segment(90, 0.9f, 1L, 2L, 2, 8f, listOf(-23.56 to -46.64, -23.561 to -46.64))
        // The copy with score 150 is out of range, which leaves 1 accepted.
        assertEquals(1, api.uploadSegments("dev-1", listOf(seg, seg.copy(score = 150))))
        val imp = """{"ts":1,"lat":-23.55,"lon":-46.63,"picoMs2":%s,"speedMs":8.0}"""
        // Impacts and pavement samples go as prebuilt JSON strings; the template's %s fills the
        // one field that differs between the two items.
        assertEquals(1, api.uploadImpactos("dev-1", "moto", listOf(imp.format("12.0"), imp.format("0.0"))))
        val pav = """{"ts":1,"lat":-23.55,"lon":-46.63,"classe":"%s","razaoRB":1.2,"brilho":0.4,"speedMs":8.0}"""
        assertEquals(1, api.uploadPavimento("dev-1", "auto", listOf(pav.format("terra"), pav.format(""))))

        // Scores near each point in the order given; null where the server has none.
        assertEquals(listOf(50, 90, null), api.routeQuality(listOf(-23.55 to -46.63, -23.5605 to -46.64, -22.0 to -47.0)))
    }

    @Test
    fun potholePhotoAndStreetView(): Unit = runBlocking {
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 7, 7, 0xFF.toByte(), 0xD9.toByte())
        val ts = 1_700_000_000_000
        // A device id with a space must reach the server unchanged.
        api.uploadPothole("dev 1", -23.55, -46.63, ts, jpeg)
        val b = server.buracos.single()
        assertEquals(listOf("dev 1", "impacto", null), listOf(b.deviceId, b.origem, b.codigo))
        // The nearest stored photo, dated from the X-SV-Date header; none far away (404 gives null).
        val foto = api.streetViewImage(-23.5503, -46.63)!!
        assertArrayEquals(jpeg, foto.bytes)
        // The expected date is the photo's timestamp as a UTC calendar date.
        assertEquals(Instant.ofEpochMilli(ts).atZone(ZoneOffset.UTC).toLocalDate().toString(), foto.date)
        assertNull(api.streetViewImage(-22.0, -47.0))
        // A body that is not a JPEG: 415 throws.
        falha { api.uploadPothole("dev 1", -23.55, -46.63, ts, byteArrayOf(1, 2, 3)) }
    }

    @Test
    fun placeSearchAndRoutes(): Unit = runBlocking {
        val achados = api.searchPlaces("praça da sé")
        val se = achados.single()
        assertTrue(se.name.startsWith("Praça da Sé"))
        // Compared with zero tolerance: the coordinate comes back as the very same double.
        assertEquals(-23.5503, se.lat, 0.0)
        // Routes run from the origin to the destination in (lat, lon), with the alternative asked for.
        val rotas = api.fetchRoutes(se.lat, se.lon, -23.5614, -46.6559)
        assertEquals(2, rotas.size)
        for (r in rotas) {
            assertEquals(se.lat to se.lon, r.points.first())
            assertEquals(-23.5614 to -46.6559, r.points.last())
            // A route cannot be shorter than the straight line between its ends; 1 m is allowed
            // for rounding.
            assertTrue(r.distanceM >= SegmentBuilder.distanceM(se.lat, se.lon, -23.5614, -46.6559) - 1 && r.durationS > 0)
        }
        assertTrue(api.searchPlaces("lugar que não existe").isEmpty())
    }
}
