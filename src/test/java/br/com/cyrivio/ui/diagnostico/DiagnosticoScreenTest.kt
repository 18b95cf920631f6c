/*
 * Covers the Calibração screen of Config. with a registered back camera and a single frame from
 * CameraStandIn, checking the band results, the lens angles and the ground distances derived from
 * the typed height and tilt. A second test covers the diagnostic log panel: refreshing, sharing
 * its file through a chooser and clearing it. openCalibracao must complete, including the first
 * analysed frame, before any field or button is touched.
 */
package br.com.cyrivio.ui.diagnostico

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.util.SizeF
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import br.com.cyrivio.MainActivity
import br.com.cyrivio.StandIns
import br.com.cyrivio.diagnostico.DiagnosticoLog
import br.com.cyrivio.stubs.CameraStandIn
import br.com.cyrivio.ui.eventually
import br.com.cyrivio.ui.openTab
import br.com.cyrivio.ui.passOnboarding
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class DiagnosticoScreenTest {
    @get:Rule val standIns = StandIns()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Substring match, polled with eventually so the looper keeps running while the frame is
     * analysed.
     */
    private fun shows(text: String) = eventually { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun openCalibracao() {
        val app = rule.activity.application
        // Granted up front so the screen can open the camera without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Back camera: 6.4 × 4.8 mm sensor, 4 mm focal.
        val lens = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(lens).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(lens).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
        shadowOf(lens).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4f))
        // Camera id "0" is registered with the lens above, which is where the screen reads the
        // sensor size and focal length from.
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", lens)
        CameraStandIn.frames = listOf(File(javaClass.getResource("/ui/buraco.png")!!.toURI()))
        rule.passOnboarding()
        rule.openTab("Config.")
        // Calibração lies below the fold of Config., so it is scrolled into view before the click.
        rule.onNodeWithText("Calibração").performScrollTo().performClick()
        // The first analysed frame fills both panels and moves what lies below them: clicks wait for it.
        shows("Análise em 320×240")
        eventually { rule.onAllNodesWithText("aguardando quadro…").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun bandsLensAndGroundDistancesFromHeightAndTilt() {
        openCalibracao()
        // The dark patch of the frame lies in the middle band only.
        shows("Meio — 1 componente(s), 1 aprovado(s) ✓ disparou")
        // Index 0 because the same text may appear in more than one node.
        rule.onAllNodesWithText("Longe — 0 componente(s), 0 aprovado(s)")[0].assertExists()
        // The phone stands upright (9:16): hfov = 2·atan(4.8/8) = 61.9°, vfov = 2·atan(6.4/8) = 77.3°;
        // ground distance = h / tan(tilt + (row − 0.5)·vfov).
        rule.onNodeWithText("Horizontal %.1f° · Vertical %.1f°".format(61.9, 77.3)).assertExists()
        // These figures come from the screen's own starting height and tilt, before any field has
        // been edited.
        rule.onNodeWithText("Longe: %.1f – %.1f m".format(3.2, 9.5)).assertExists()
        rule.onNodeWithText("Janela total: %.1f m de asfalto".format(8.5)).assertExists()

        // performTextReplacement replaces the whole field content, so the new value is exactly
        // "1.2".
        rule.onNodeWithText("Altura do celular (m)").performTextReplacement("1.2")
        rule.onNodeWithText("Inclinação p/ baixo (°)").performTextReplacement("30")
        rule.onNodeWithText("Perto: %.1f – %.1f m".format(0.6, 1.0)).assertExists()
        // With height 1.2 m and tilt 30° the window comes out shorter than 4.4 m, and the screen
        // adds a warning about it.
        rule.onNodeWithText("Menor que os 4,4 m", substring = true).assertExists()

        // A comma decimal is not a number here: the figures give way to the prompt.
        rule.onNodeWithText("Altura do celular (m)").performTextReplacement("1,2")
        rule.onNodeWithText("Informe altura e inclinação para calcular as distâncias.").assertExists()
        // No band line remains once the height cannot be parsed.
        rule.onAllNodesWithText("Perto:", substring = true).assertCountEquals(0)
    }

    @Test
    fun logRefreshesSharesItsFileAndClears() {
        // The log is shared across the whole process, so it is cleared first to leave only this
        // test's two entries.
        DiagnosticoLog.limpar()
        DiagnosticoLog.registrar("TESTE", "antes da tela")
        openCalibracao()
        rule.onNodeWithText("antes da tela", substring = true).assertExists()
        DiagnosticoLog.registrar("TESTE", "depois de abrir")
        // The panel keeps what it read when it was opened; a new entry shows only after Atualizar.
        rule.onAllNodesWithText("depois de abrir", substring = true).assertCountEquals(0)
        rule.onNodeWithText("Atualizar").performScrollTo().performClick()
        rule.onNodeWithText("depois de abrir", substring = true).assertExists()

        rule.onNodeWithText("Compartilhar").performScrollTo().performClick()
        // The first activity started is a chooser, and the ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared Uri is read back through the content resolver, as a receiving app would read
        // it.
        val shared = rule.activity.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        // Each entry is written to the file as "[tag] message".
        assertTrue(shared.contains("[TESTE] antes da tela") && shared.contains("[TESTE] depois de abrir"))

        rule.onNodeWithText("Limpar").performScrollTo().performClick()
        rule.onNodeWithText("Nenhum evento registrado", substring = true).assertExists()
        // Limpar empties the file itself as well as the panel; arquivoLog() still returns the
        // file.
        assertEquals("", DiagnosticoLog.arquivoLog()!!.readText())
    }
}
