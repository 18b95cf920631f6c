/*
 * Drives the visual-inspection screen, which is the first "Iniciar" card. With location and camera
 * granted, CameraStandIn replays one image as every frame. The test builds MeasurementService from
 * the intent the screen sent, waits for an occurrence, checks the photo queued in PhotoQueue,
 * steps through the detection modes and stops the session. The second test grants only location
 * and notifications, then expects a refusal and no started service. MeasurementService.state is
 * process-wide, so each test first sets it to not running.
 */
package br.com.cyrivio.ui.main

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import br.com.cyrivio.MainActivity
import br.com.cyrivio.StandIns
import br.com.cyrivio.service.MeasurementService
import br.com.cyrivio.stubs.CameraStandIn
import br.com.cyrivio.stubs.FusedLocationStandIn
import br.com.cyrivio.sync.PhotoQueue
import br.com.cyrivio.ui.answerPermissions
import br.com.cyrivio.ui.eventually
import br.com.cyrivio.ui.passOnboarding
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InspecaoVisualScreenTest {
    @get:Rule val standIns = StandIns()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun hudCountsAConfirmedPotholeFromTheCameraAndStops() {
        val app = rule.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS)
        // Cleared here because the running flag survives earlier tests in the same process.
        MeasurementService.state.setRunning(false)
        FusedLocationStandIn.track = FusedLocationStandIn.parse("-23.5,-46.6,10")
        // Grey road with one dark patch in the middle band, frame after frame.
        CameraStandIn.frames = listOf(File(javaClass.getResource("/ui/buraco.png")!!.toURI()))
        rule.passOnboarding()
        rule.onAllNodesWithText("Iniciar")[0].performClick()
        rule.onNodeWithText("INSPEÇÃO VISUAL").assertExists()

        // waitForIdle inside the loop lets the permission and start logic run before each check.
        // peek leaves the intent queued for the next line to take.
        eventually { rule.waitForIdle(); shadowOf(app).peekNextStartedService() != null }
        val service = Robolectric.buildService(MeasurementService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        eventually { shown("Medição ativa") && shown("Câmera ativa") }
        // Three matching detections confirm it; the capture is queued with its code and position.
        eventually(20_000) { shown("1 ocorrência") }
        rule.onNodeWithText("Possível buraco fotografado").assertExists()
        val photo = PhotoQueue.listPending(app).single().meta
        // The code itself is the failure message. It must be Buraco_ followed by exactly eleven
        // digits.
        assertTrue(photo.codigo!!, photo.codigo!!.matches(Regex("Buraco_\\d{11}")))
        // Comes from the single track point and is compared within 1e-6.
        assertEquals(-23.5, photo.lat, 1e-6)
        assertEquals("visual", photo.origem)

        // Each tap advances the mode: off, then demonstração, then diagnóstico. Diagnóstico adds
        // the frame and occurrence counters.
        rule.onNodeWithText("Detecção: off").performClick()
        rule.onNodeWithText("Detecção: demonstração").performClick()
        rule.onNodeWithText("Detecção: diagnóstico").assertExists()
        rule.onNodeWithText("Frames analisados").assertExists()
        rule.onNodeWithText("Ocorrências").assertExists()

        rule.onNodeWithText("Parar coleta").performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals(MeasurementService.ACTION_STOP, stop.action)
        // Sent to the same instance that was started, as with the start command.
        service.onStartCommand(stop, 0, 2)
        // Returning to the "Rota Confortável" text marks the stop. Both shared state flags must
        // then be false.
        eventually { shown("Rota Confortável") }
        assertFalse(MeasurementService.state.isRunning.value)
        assertFalse(MeasurementService.state.cameraAtiva.value)
    }

    @Test
    fun cameraRefusedIsSaidAndNothingStarts() {
        MeasurementService.state.setRunning(false)
        rule.passOnboarding()
        rule.onAllNodesWithText("Iniciar")[0].performClick()
        // Location alone is not enough for the inspection.
        rule.answerPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        rule.onNodeWithText("Permissão negada — câmera e localização são necessárias.").assertExists()
        rule.onNodeWithText("Medição parada").assertExists()
        // The intent queue must be empty, so the refusal sent nothing to MeasurementService.
        assertNull(shadowOf(rule.activity.application).nextStartedService)
    }
}
