/*
 * Exercises the Mapa tab against the server held by StandIns and a fixed location track. setUp
 * grants location and camera, places the phone at origem and seeds 61 readings on the meridian
 * toward destino, bad up to 55 % and good after that. tearDown restores the upload preferences
 * that the photo test changes. The tests cover route search and scoring, ignoring a late route
 * answer for an older destination, tapping the map to open a server-held photo, and reporting a
 * pothole with the system camera until PhotoQueue empties. waitFor advances the main looper's
 * clock on every poll, because debounced search and posted results depend on it.
 */
package br.com.cyrivio.ui.mapview

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import br.com.cyrivio.MainActivity
import br.com.cyrivio.StandIns
import br.com.cyrivio.data.prefs.AppPreferences
import br.com.cyrivio.domain.model.ComfortLevel
import br.com.cyrivio.domain.model.ComfortReading
import br.com.cyrivio.stubs.FusedLocationStandIn
import br.com.cyrivio.stubs.StubDados
import br.com.cyrivio.stubs.StubServer
import br.com.cyrivio.sync.PhotoQueue
import br.com.cyrivio.ui.openTab
import br.com.cyrivio.ui.passOnboarding
import br.com.cyrivio.ui.seedReadings
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Mapa. The phone stands at [origem], 1.1 km north of Praça da Sé on the same meridian;
 * stored readings cover the middle of that line: bad from 20 % to 55 % of the way, good to 80 %.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPreferences(app)
    /**
     * first throws if no place name starts with that prefix, which fails every test at
     * construction.
     */
    private val destino = StubDados.lugares.first { it.nome.startsWith("Praça da Sé") }
    /**
     * Shares destino's longitude, so all seeded points lie on one meridian and only latitude
     * varies.
     */
    private val origem = -23.5400 to destino.lon

    /**
     * order 0 puts StandIns outside the compose rule, so it is ready before MainActivity launches
     * and torn down after it.
     */
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        // A single point with no speed field, so the phone stays at origem.
        FusedLocationStandIn.track = FusedLocationStandIn.parse("${origem.first},${origem.second}")
        // pct 20..80 gives 61 readings. The 36 with pct ≤ 55 are UNCOMFORTABLE with 20, and the
        // other 25 are COMFORTABLE with 85.
        seedReadings(app, (20..80).map { pct ->
            val nivel = if (pct <= 55) ComfortLevel.UNCOMFORTABLE else ComfortLevel.COMFORTABLE
            // Timestamps are 2 s apart in path order, and the latitude sits pct/100 of the way to
            // destino.
            ComfortReading(1_700_000_000_000L + pct * 2_000L, noCaminho(pct / 100.0), destino.lon, 8f,
                if (nivel == ComfortLevel.UNCOMFORTABLE) 20 else 85, 0.9f, nivel, 1f, 0.3f, 100)
        })
        rule.passOnboarding()
    }

    @After
    fun tearDown() {
        // The DataStore outlives the test, so the upload settings that
        // reportedPotholePhotoIsQueuedAndUploaded turns on are set back here.
        runBlocking { prefs.setUploadEnabled(false); prefs.setWifiOnly(true) }
    }

    @Test
    fun searchComputesRoutesScoredByStoredReadingsAndRouteCanBeChosen() {
        rule.openTab("Mapa")
        // A loose query without accents. The place name must appear as a suggestion before it can
        // be clicked.
        rule.onNodeWithText("Para onde?").performTextInput("praca se")
        waitFor { rule.onAllNodesWithText(destino.nome).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(destino.nome).performClick()
        // Waits for the second route row, so both routes are computed before they are compared.
        waitFor { rule.onAllNodesWithText("Rota 2 ·", substring = true).fetchSemanticsNodes().isNotEmpty() }

        // The straight route crosses the readings; the detour stays over 35 m from all of them.
        val (indice, bom, moderado, ruim, semDados) = figuras(rota(1))
        assertEquals(0, moderado)
        assertTrue(ruim > bom && bom > 0 && semDados > 0)
        // A weighted mean of bom and ruim, with moderado at 0. For example, bom 10 and ruim 30
        // give (900 + 450) / 40 = 33.75, which rounds to 34.
        assertEquals(((bom * 90.0 + ruim * 15.0) / (bom + ruim)).roundToInt(), indice)
        // With no readings on the route, the index is a dash and the whole route counts as sem
        // dados.
        assertEquals("Conforto — · 0% bom · 0% moderado · 0% ruim · 100% sem dados", rota(2)[1])
        // The more comfortable (scored) route is chosen first; a tap chooses the other.
        rule.onNode(hasText("Rota 1 ·", substring = true)).assertIsSelected()
        rule.onNode(hasText("Rota 2 ·", substring = true)).performClick().assertIsSelected()
        rule.onNode(hasText("Rota 1 ·", substring = true)).assertIsNotSelected()
    }

    @Test
    fun routesOfAnEarlierDestinationArrivingLateDoNotReplaceTheLastOnes() {
        // A router in front of the stand-in that answers the first request only after the second.
        val pedidos = AtomicInteger()
        val segundo = CountDownLatch(1)
        val primeiro = CountDownLatch(1)
        // Port 0 on loopback lets the system pick a free port.
        val roteador = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // A cached pool keeps the first request, held waiting, from blocking the second on a
            // shared thread.
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                val eOPrimeiro = pedidos.incrementAndGet() == 1
                // The first request waits for the second to finish, or for 10 s at most, since the
                // await result is ignored.
                if (eOPrimeiro) segundo.await(10, TimeUnit.SECONDS)
                try {
                    // Forwards the same path and query to standIns.server and relays the body it
                    // returns.
                    val corpo = URL(standIns.server.baseUrl + ex.requestURI).readBytes()
                    ex.sendResponseHeaders(200, corpo.size.toLong())
                    ex.responseBody.use { it.write(corpo) }
                } finally {
                    (if (eOPrimeiro) primeiro else segundo).countDown()
                }
            }
            start()
        }
        // Sends the app's route requests to this router instead of directly to the server.
        System.setProperty("cyrivio.osrmUrl", "http://127.0.0.1:${roteador.address.port}")
        val luz = StubDados.lugares.first { it.nome.startsWith("Estação da Luz") }
        rule.openTab("Mapa")
        // performTextReplacement overwrites the earlier query, so Luz is chosen while the first
        // answer is still held.
        for ((busca, lugar) in listOf("praca se" to destino.nome, "estacao luz" to luz.nome)) {
            rule.onNodeWithText("Para onde?").performTextReplacement(busca)
            waitFor { rule.onAllNodesWithText(lugar).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText(lugar).performClick()
        }
        waitFor { rule.onAllNodesWithText("Rota 1 ·", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Taken after the Luz routes are shown, while the answer for the first destination has not
        // yet been sent.
        val rotasDaLuz = rota(1)
        // Waits until the held first answer has gone back to the app.
        assertTrue(primeiro.await(10, TimeUnit.SECONDS))
        // Gives a late answer ten rounds of 200 ms looper time plus real sleep to reach the
        // screen.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS); Thread.sleep(50) }
        assertEquals(rotasDaLuz, rota(1))
        rule.onNodeWithText("Destino: ${luz.nome}").assertExists()
        // stop(0) closes the router at once, with no grace period.
        roteador.stop(0)
    }

    @Test
    fun tapNearBadReadingOpensItsStreetViewPhoto() {
        // A photo the server holds 57 m from the readings at 40 % and 50 % of the way.
        val ts = 1_700_100_000_000L
        // Adding the entry to the server's buracos list is what lets the map fetch this photo.
        standIns.server.buracos += StubServer.Buraco("outro", noCaminho(0.45), destino.lon, ts, "manual", null, jpeg())
        rule.openTab("Mapa")
        // The drawing is fitted to the trail and the phone: its centre is on the bad stretch.
        waitFor { rule.onAllNodesWithText("Seus trajetos medidos aparecem aqui.").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithTag("mapa").performTouchInput { click(center) }
        waitFor { rule.onAllNodesWithContentDescription("Foto da rua").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(ComfortLevel.UNCOMFORTABLE.label).assertExists()
        // The date is derived from ts as an ISO local date in UTC.
        rule.onNodeWithText(Instant.ofEpochMilli(ts).atZone(ZoneOffset.UTC).toLocalDate().toString()).assertExists()
    }

    @Test
    fun reportedPotholePhotoIsQueuedAndUploaded() {
        runBlocking {
            // Upload is on and not limited to Wi-Fi, so the queued photo is not held back waiting
            // for Wi-Fi.
            prefs.setUploadEnabled(true)
            prefs.setWifiOnly(false)
        }
        rule.openTab("Mapa")
        rule.onNodeWithText("Relatar buraco").performClick()
        // The system camera writes the picture where the app asked, then answers OK.
        val captura = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, captura.intent.action)
        // The class-less getParcelableExtra is deprecated on newer APIs, hence the suppression.
        @Suppress("DEPRECATION") val saida = captura.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(saida)!!.use { it.write(jpeg()) }
        // Returns RESULT_OK for that same intent, after the file already holds the picture.
        shadowOf(rule.activity).receiveResult(captura.intent, Activity.RESULT_OK, null)
        waitFor { rule.onAllNodesWithText("Foto registrada", substring = true).fetchSemanticsNodes().isNotEmpty() }
        waitFor { standIns.server.buracos.isNotEmpty() }
        val enviada = standIns.server.buracos.single()
        // The upload carries the phone's position, origem, not a seeded reading's.
        assertEquals(origem, enviada.lat to enviada.lon)
        assertEquals(runBlocking { prefs.deviceId() }, enviada.deviceId)
        // The queue empties only after the upload has finished.
        waitFor { PhotoQueue.listPending(app).isEmpty() }
    }

    /** Latitude at [f] of the way from [origem] to [destino]. */
    private fun noCaminho(f: Double) = origem.first + (destino.lat - origem.first) * f

    /** The route row's title and subtitle. */
    private fun rota(n: Int): List<String> =
        rule.onNode(hasText("Rota $n ·", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].map { it.text }

    /**
     * Reads index, bom, moderado, ruim and sem dados in that order. A dash index does not match
     * the pattern, and the !! fails.
     */
    private fun figuras(linha: List<String>): List<Int> =
        Regex("Conforto (\\d+) · (\\d+)% bom · (\\d+)% moderado · (\\d+)% ruim · (\\d+)% sem dados")
            .find(linha[1])!!.groupValues.drop(1).map { it.toInt() }

    /**
     * A 320×240 dark-grey JPEG at quality 85, used as the server's photo and as the camera's
     * picture.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
            .compress(Bitmap.CompressFormat.JPEG, 85, it)
    }.toByteArray()

    /** Waits with the main looper's clock running (debounce, posted results). */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) {
        // Each poll moves the looper clock 200 ms, so delayed posts such as debounce get to run.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS)
        condition()
    }
}
