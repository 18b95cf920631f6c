/*
 * Tests the Motorista screen reached from the Operação tab, against standIns.server, where viagens
 * maps a device id to its open trip. The @Before step clears the saved line, saves prefix 52045
 * and ends any MotoristaService state left from earlier tests. It then opens the screen and waits
 * for that prefix to show. One test starts a trip with a valid code and ends it, checking the
 * server, the service intents and the saved line. The other checks that blank and invalid codes
 * start nothing.
 */
package br.com.cyrivio.ui.onibus

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import br.com.cyrivio.MainActivity
import br.com.cyrivio.StandIns
import br.com.cyrivio.data.prefs.AppPreferences
import br.com.cyrivio.service.MotoristaService
import br.com.cyrivio.ui.openTab
import br.com.cyrivio.ui.passOnboarding
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Motorista, from Operação, against the stand-in server's bus lines (StubDados.linhas). */
@RunWith(RobolectricTestRunner::class)
class MotoristaTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPreferences(app)

    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun openMotorista() {
        // Saved line and the service's shared state outlive a test in this JVM.
        runBlocking { prefs.setOnibusLinha(""); prefs.setOnibusPrefixo("52045") }
        // encerrar is called so no trip from an earlier test stays open in the shared state.
        MotoristaService.state.encerrar()
        rule.passOnboarding()
        rule.openTab("Operação")
        rule.onNodeWithText("Motorista").performClick()
        // The screen restores the last car's prefix off the main thread; typing waits until it has landed.
        waitText("52045")
    }

    @Test
    fun validCodeStartsTripAtServerAndEndTripEndsIt() {
        // The line code and name shown later come from the server's stored trip, not from this
        // input.
        rule.onNodeWithText("Código da linha").performTextInput("op1234")
        rule.onNodeWithText("Iniciar viagem").performClick()
        waitText("EM VIAGEM")

        val deviceId = runBlocking { prefs.deviceId() }
        // Built from what the server stored for this device, so the test fixes neither the line
        // code nor its name.
        val linha = "${server.viagens.getValue(deviceId).linha.codigo} · ${server.viagens.getValue(deviceId).linha.nome}"
        rule.onNodeWithText(linha).assertIsDisplayed()
        rule.onNodeWithText("Carro 52045").assertIsDisplayed()
        assertEquals("52045", server.viagens.getValue(deviceId).prefixo)
        // The screen started MotoristaService with the line, and saved it for a reopen.
        val start = shadowOf(app).nextStartedService
        assertEquals(MotoristaService.ACTION_START, start.action)
        assertEquals(linha, start.getStringExtra(MotoristaService.EXTRA_LINHA))
        assertEquals(linha, runBlocking { prefs.onibusLinha.first() })

        rule.onNodeWithText("Encerrar viagem").performClick()
        waitText("Viagem encerrada. O ônibus saiu do mapa.")
        // Ending the trip removes this device's entry, which leaves viagens empty.
        assertTrue(server.viagens.isEmpty())
        assertEquals(MotoristaService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        rule.onNodeWithText("Iniciar viagem").assertIsDisplayed()
    }

    @Test
    fun blankAndInvalidCodesAreRefused() {
        // With the field empty, the screen refuses without starting anything.
        rule.onNodeWithText("Iniciar viagem").performClick()
        rule.onNodeWithText("Digite o código da linha").assertIsDisplayed()

        // An unknown code: the refusal comes asynchronously, and no trip is recorded.
        rule.onNodeWithText("Código da linha").performTextInput("XX999")
        rule.onNodeWithText("Iniciar viagem").performClick()
        waitText("Código de operação inválido")
        assertTrue(server.viagens.isEmpty())
        rule.onNodeWithText("Iniciar viagem").assertIsDisplayed()
    }

    private val server get() = standIns.server

    /**
     * Polls for up to 5 s, because starting and ending a trip wait on the server.
     */
    private fun waitText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
