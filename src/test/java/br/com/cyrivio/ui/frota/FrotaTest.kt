/*
 * Exercises the Frota screen reached from Operação: logging in with the accounts in
 * StubDados.usuarios, seeing only the mappings a profile allows, starting and ending a mapping,
 * and logging out. It also covers the validation and refusal messages and a session ended by the
 * server. The service is not started by the screen in this environment, so the test takes the
 * START and STOP intents the screen sent and runs them through a Robolectric service controller.
 * Preferences and FrotaService.state are reset before each test because they persist across tests.
 */
package br.com.cyrivio.ui.frota

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import br.com.cyrivio.MainActivity
import br.com.cyrivio.StandIns
import br.com.cyrivio.data.prefs.AppPreferences
import br.com.cyrivio.service.FrotaService
import br.com.cyrivio.stubs.FusedLocationStandIn
import br.com.cyrivio.stubs.StubDados
import br.com.cyrivio.ui.openTab
import br.com.cyrivio.ui.passOnboarding
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Frota, from Operação, against the stand-in server's panel accounts (StubDados.usuarios). */
@RunWith(RobolectricTestRunner::class)
class FrotaTest {
    /**
     * The same application context the screen uses, so the preferences written and read here are
     * the screen's own.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPreferences(app)

    /**
     * Order 0 is the outer rule, so the server is ready before the activity is launched.
     */
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun openFrota() {
        // Saved session/mapping and the service's shared state outlive a test in this JVM.
        runBlocking {
            // Leaves an empty token and stores only ultimoEmail, which the screen puts back into
            // the e-mail field once it restores the session.
            prefs.setSessaoApp("", "", ultimoEmail, "", emptyList())
            prefs.setFrota("", "", "", "")
        }
        FrotaService.state.encerrar()
        // Granted beforehand so starting a mapping does not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        rule.passOnboarding()
        rule.openTab("Operação")
        rule.onNodeWithText("Frota").performClick()
        // The screen restores the saved session off the main thread; typing waits until it has landed.
        waitText(ultimoEmail)
    }

    @Test
    fun loginShowsPermittedMappingsStartRunsServiceEndAndLogout() {
        // The account whose only permission is PERM_VIATURA, so exactly one start button is
        // expected.
        val bruno = StubDados.usuarios.first { it.permissoes == listOf(StubDados.PERM_VIATURA) }
        entrar(bruno.email, bruno.senha)
        waitText(bruno.nome)
        rule.onNodeWithText(bruno.telefone).assertIsDisplayed()
        rule.onNodeWithText("Iniciar mapeamento da viatura").assertIsDisplayed()
        assertTrue(rule.onAllNodesWithText("Iniciar mapeamento do transporte público").fetchSemanticsNodes().isEmpty())
        assertTrue(rule.onAllNodesWithText("Iniciar mapeamento do transporte escolar").fetchSemanticsNodes().isEmpty())

        rule.onNodeWithText("Iniciar mapeamento da viatura").performClick()
        waitText("MAPEANDO")
        val deviceId = runBlocking { prefs.deviceId() }
        // getValue throws unless the server registered a vehicle under this device's id.
        val veiculo = server.frota.getValue(deviceId)
        rule.onNodeWithText("${veiculo.rotulo} ${veiculo.prefixo}").assertIsDisplayed()

        // The START intent the screen sent runs the service: a GPS fix reaches the server.
        val start = shadowOf(app).nextStartedService
        // nextStartedService also removes the intent from the queue, so the next call returns the
        // STOP that follows.
        assertEquals(FrotaService.ACTION_START, start.action)
        // Set before the service is built, so its first fix is this point.
        FusedLocationStandIn.track = FusedLocationStandIn.parse("-22.9056,-47.0608")
        val service = Robolectric.buildService(FrotaService::class.java, start).create().startCommand(0, 1)
        rule.waitUntil(10_000) {
            // Each poll advances the looper clock by 1 s so the service's location callbacks and
            // timers run.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
            server.posicoesFrota.any { it.deviceId == deviceId }
        }
        // The counter shown is read from FrotaService.state, which the service updates after its
        // send.
        waitText("1 posições enviadas · atualizando a cada 15 s")

        rule.onNodeWithText("Encerrar mapeamento").performClick()
        waitText("Mapeamento encerrado neste aparelho.")
        val stop = shadowOf(app).nextStartedService
        assertEquals(FrotaService.ACTION_STOP, stop.action)
        // STOP is delivered to the same service instance with startId 2, and stopping is expected
        // to take effect synchronously.
        service.withIntent(stop).startCommand(0, 2)
        assertFalse(FrotaService.state.running.value)
        // Ending the mapping clears the saved fleet registration.
        assertEquals("", runBlocking { prefs.frotaTipo.first() })
        rule.onNodeWithText("Iniciar mapeamento da viatura").assertIsDisplayed()

        rule.onNodeWithText("Sair").performClick()
        waitText("Entrar")
        assertEquals("", runBlocking { prefs.appToken.first() })
    }

    @Test
    fun badEmailAndRefusedLoginShowTheirMessages() {
        val ana = StubDados.usuarios.first()
        // The part before "@" alone fails the screen's own check, before the server is involved.
        entrar(ana.email.substringBefore("@"), ana.senha)
        rule.onNodeWithText("Informe o e-mail e a senha do painel.").assertIsDisplayed()

        // The field now holds the text without "@", so the rest of the address is appended to
        // rebuild the full e-mail; the password becomes the previous one plus "errada".
        rule.onNodeWithText(ana.email.substringBefore("@")).performTextInput("@" + ana.email.substringAfter("@"))
        rule.onNodeWithText("Senha").performTextInput("errada")
        rule.onNodeWithText("Entrar").performClick()
        waitText("E-mail ou senha incorretos.")
        assertEquals("", runBlocking { prefs.appToken.first() })
    }

    @Test
    fun expiredSessionOnRefreshLogsOut() {
        // The account with no permissions logs in successfully but gets no start button.
        val carla = StubDados.usuarios.first { it.permissoes.isEmpty() }
        entrar(carla.email, carla.senha)
        waitText("Você entrou, mas seu perfil ainda não libera nenhum mapeamento.")
        rule.onNodeWithText(carla.nome).assertIsDisplayed()

        // The panel ends every session; reopening Frota refreshes the profile and gets a 401.
        server.encerrarSessoes()
        // Going back to Operação and opening Frota again makes the screen refresh the profile with
        // the now-ended session.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Frota").performClick()
        waitText("Sua sessão expirou — entre de novo.")
        rule.onNodeWithText("Entrar").assertIsDisplayed()
        assertEquals("", runBlocking { prefs.appToken.first() })
    }

    /**
     * A getter, so it always returns the server of the rule in use for the current test.
     */
    private val server get() = standIns.server
    private val ultimoEmail = "ultimo@prefeitura.example"

    private fun entrar(email: String, senha: String) {
        // Replaced, not appended, because the field already holds the restored ultimoEmail.
        rule.onNodeWithText("E-mail").performTextReplacement(email)
        rule.onNodeWithText("Senha").performTextInput(senha)
        rule.onNodeWithText("Entrar").performClick()
    }

    /**
     * Waits up to 5 s for any node with exactly this text.
     */
    private fun waitText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
