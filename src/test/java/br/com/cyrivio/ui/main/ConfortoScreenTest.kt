/*
 * Drives the pavement-comfort screen of MainActivity under Robolectric. Each test passes
 * onboarding, opens the second "Iniciar" card and checks what follows with and without location
 * permission. The run test takes the start intent the screen sends and builds MeasurementService
 * from it by hand. It then feeds accelerometer events through the shadow SensorManager, reads the
 * live level, speed and counts back from the Compose tree, and hands the stop intent to that same
 * service instance. MeasurementService.state and AppPreferences last for the whole process, so the
 * @Before step resets both.
 */
package br.com.cyrivio.ui.main

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import br.com.cyrivio.MainActivity
import br.com.cyrivio.StandIns
import br.com.cyrivio.data.prefs.AppPreferences
import br.com.cyrivio.service.MeasurementService
import br.com.cyrivio.stubs.FusedLocationStandIn
import br.com.cyrivio.ui.answerPermissions
import br.com.cyrivio.ui.eventually
import br.com.cyrivio.ui.passOnboarding
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ConfortoScreenTest {
    @get:Rule val standIns = StandIns()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a stored value, because rule.activity exists only once the compose rule
     * has launched MainActivity.
     */
    private val app get() = rule.activity.application

    /** Process-wide state an earlier test may have left: a running session, the moto vehicle. */
    @Before fun carNotRunning() {
        MeasurementService.state.setRunning(false)
        runBlocking { AppPreferences(app).setVeiculo("carro") }
    }

    /**
     * Returns false instead of throwing when no node carries the text, so it can serve as an
     * eventually condition.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The figure a StatDisplay shows above [label]. */
    private fun valueAbove(label: String): String {
        val node = rule.onNodeWithText(label).fetchSemanticsNode()
        val siblings = node.parent!!.children
        // Relies on StatDisplay emitting its figure as the sibling just before the label. A label
        // with no earlier sibling gives index -1, and the lookup fails.
        return siblings[siblings.indexOfFirst { it.id == node.id } - 1].config[SemanticsProperties.Text].joinToString()
    }

    private fun openConforto() {
        rule.passOnboarding()
        // Index 1 is the comfort card. Index 0 opens the visual inspection, as MainScreenTest
        // shows.
        rule.onAllNodesWithText("Iniciar")[1].performClick()
        rule.onNodeWithText("CONFORTO DO PAVIMENTO").assertExists()
    }

    @Test
    fun startShowsLiveLevelSpeedAndCountsThenStops() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val sensors = app.getSystemService(SensorManager::class.java)
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accel)
        // The third field is the speed: 10 m/s, which appears as 36 km/h below.
        FusedLocationStandIn.track = FusedLocationStandIn.parse("-23.5,-46.6,10")
        // Read before the session starts, because the count is process-wide and may already hold
        // readings from earlier tests.
        val sessionBefore = MeasurementService.state.readingCount.value
        openConforto()

        // The screen only sends the intent and Robolectric does not run the service, so the test
        // builds and starts it here.
        val start = shadowOf(app).nextStartedService
        assertEquals(MeasurementService.ACTION_START, start.action)
        val service = Robolectric.buildService(MeasurementService::class.java, start).create().startCommand(0, 1).get()
        // Strong vertical shaking (±8 m/s² around gravity) at 10 m/s, ~60 Hz: a rough road.
        var i = 0
        eventually {
            repeat(10) {
                // Alternates 17.81 and 1.81 m/s². i also drives the timestamps, 16 ms apart, so
                // each eventually retry continues one stream instead of restarting it.
                val z = 9.81f + if (i++ % 2 == 0) 8f else -8f
                shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accel).setTimestamp(i * 16_000_000L).setValues(floatArrayOf(0f, 0f, z)).build())
            }
            shown("Desconfortável")
        }
        rule.onNodeWithText("Medição ativa").assertExists()
        // The track's 10 m/s times 3.6 gives 36.
        assertEquals("36", valueAbove("km/h"))

        rule.onNodeWithText("Parar medição").performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals(MeasurementService.ACTION_STOP, stop.action)
        // Delivered to the instance started above, since no service runs on its own here.
        service.onStartCommand(stop, 0, 2)
        eventually { shown("Medição parada") && shown("Iniciar medição") }
        // Every reading of the session was stored: the session count grew by what the DB holds.
        eventually {
            val saved = valueAbove("leituras salvas").toInt()
            // saved > 0 requires the shaking to have produced at least one stored reading before
            // the totals are compared.
            saved > 0 && valueAbove("leituras da sessão").toInt() == sessionBefore + saved
        }
    }

    @Test
    fun deniedLocationIsSaidAndNothingStarts() {
        openConforto()
        // No permission was granted in this test, and answerPermissions is called with none named.
        // The screen must then send no start intent.
        rule.answerPermissions()
        rule.onNodeWithText("Permissão negada — a localização é necessária.").assertExists()
        assertNull(shadowOf(app).nextStartedService)
    }
}
